/*
 * Receives requests sent to the beacon service and applies them. Codes 1 and 2 start and stop
 * monitoring a region, 6 and 7 start and stop ranging, 9 asks for a region's state report, 10
 * switches background mode and 11 sets ranging options. Commands go to the service held by the
 * weak reference, while the strongly held field only receives the sender's reply Messenger. None
 * of these codes overlap with those handled by RegionMessageHandler.
 */
package com.vellatra.recosdk;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ServiceMessageHandler extends Handler {
    final RECOBeaconService service;
    private WeakReference<RECOBeaconService> serviceRef;

    protected ServiceMessageHandler(RECOBeaconService service, RECOBeaconService serviceRef) {
        super();
        this.service = service;
        this.serviceRef = new WeakReference<RECOBeaconService>(serviceRef);
    }

    @Override
    public void handleMessage(Message msg) {
        final int what = msg.what;
        final RECOBeaconService serviceObj = serviceRef.get();

        // Runs before the switch for every message, including unknown codes, so the latest
        // sender's replyTo, even if null, replaces the previous one.
        service.clientMessenger = msg.replyTo;

        switch (what) {
            // Scan durations are set before monitoring starts so the new scan uses the record's
            // start and end times; case 6 follows the same order for ranging.
            case 1: {
                RegionTimeRecord request = (RegionTimeRecord) msg.obj;
                serviceObj.setScanDurations(request.getStartTime(), request.getEndTime());
                serviceObj.startMonitoring(request.getRegion());
                break;
            }
            case 2: {
                RegionTimeRecord request = (RegionTimeRecord) msg.obj;
                serviceObj.stopMonitoring(request.getRegion());
                break;
            }
            case 6: {
                RegionTimeRecord request = (RegionTimeRecord) msg.obj;
                serviceObj.setScanDurations(request.getStartTime(), request.getEndTime());
                serviceObj.startRangingRegion(request.getRegion());
                break;
            }
            case 7: {
                RegionTimeRecord request = (RegionTimeRecord) msg.obj;
                serviceObj.stopRangingRegion(request.getRegion());
                break;
            }
            case 11: {
                ServiceSettings settings = (ServiceSettings) msg.obj;
                serviceObj.setRangingOptions(settings.isUseBackground(), settings.isUseForeground(), settings.getRangingMode());
                break;
            }
            case 10: {
                Boolean isBackgroundMode = (Boolean) msg.obj;
                serviceObj.setBackgroundMode(isBackgroundMode);
                break;
            }
            case 9: {
                RegionTimeRecord request = (RegionTimeRecord) msg.obj;
                serviceObj.reportRegionState(request.getRegion());
                break;
            }
        }
    }

}
