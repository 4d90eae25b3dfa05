/*
 * On its first broadcast, passes its stored region and code to the service's background-timeout
 * handler and then unregisters itself, so it fires once.
 */
package com.vellatra.recosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OneShotRegionReceiver extends BroadcastReceiver {

    final RECOBeaconService service;
    final RECOBeaconRegion region;
    final int code;

    OneShotRegionReceiver(RECOBeaconService service, RECOBeaconRegion region, int code){
        this.service = service;
        this.region = region;
        this.code = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.handleBackgroundTimeout(region, code);
        service.unregisterReceiver(this);
    }
}
