/*
 * Callback through which WebConnectTask delivers its JSON result string.
 */
package com.ralnoro.anymate.utils;

public interface ResultCallback {
    public void onResult(String result);
}
