/*
 * Broadcast receiver tied to one RECOBeaconService; every broadcast delivered to it, regardless of
 * the intent's contents, calls that service's stopScanAndCheck.
 */
package com.vellatra.recosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StopScanReceiver extends BroadcastReceiver {

    final RECOBeaconService service;

    StopScanReceiver(RECOBeaconService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.stopScanAndCheck();
    }
}
