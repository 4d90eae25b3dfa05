/*
 * Checks connectivity on its own thread by requesting a URL and recording whether the reply is
 * HTTP 204.
 */
package com.ralnoro.anymate.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class InternetCheckThread extends Thread {

    private String url;
    private boolean connected;

    public InternetCheckThread(String url) {
        this.url = url;
    }

    /**
     * Read this after join(); until run ends it returns the default false.
     */
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setConnectTimeout(1000);
            conn.connect();
            // Only 204 counts; a redirect, a 200 page or any exception gives false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            connected = false;
        }
        if (conn != null)
            conn.disconnect();
    }
}
