/*
 * Broadcast receiver tied to one RECOBeaconService; every broadcast it receives, whatever the
 * intent holds, makes that service restart its scan.
 */
package com.vellatra.recosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StartScanReceiver extends BroadcastReceiver {
    final RECOBeaconService service;

    StartScanReceiver(RECOBeaconService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.restartScan();
    }
}
