/*
 * Each broadcast ends one scan cycle on the service. It refreshes the Bluetooth adapter, stops the
 * scan in background mode, reports ranged beacons, and checks entries and exits when regions are
 * monitored. It then clears beaconsByKey for the next cycle and, in background mode, restarts
 * scanning.
 */
package com.vellatra.recosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScanResetReceiver extends BroadcastReceiver {

    final RECOBeaconService service;

    ScanResetReceiver(RECOBeaconService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.bluetoothAdapter = service.getBluetoothAdapter();


        if (service.backgroundMode) {
            service.stopLeScan();
        }

        service.notifyRangingBeacons();

        if (service.hasMonitoredRegions()) {
            service.checkRegionEntries();
            service.checkRegionExits();
        }

        // Cleared only after the ranging report and region checks above have run.
        service.beaconsByKey.clear();

        if (service.backgroundMode) {
            service.startScanning();
        }
    }
}
