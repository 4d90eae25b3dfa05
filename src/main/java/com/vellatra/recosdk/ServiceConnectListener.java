package com.vellatra.recosdk;

public interface ServiceConnectListener {
    /**
     * called when your app is successfully connected and available for use.
     */
    void onServiceConnected();

    /**
     * called when binding or a request to the service fails
     * @param error type of the failure
     */
    void onServiceFailed(ErrorType error);
}
