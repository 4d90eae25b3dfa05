package com.vellatra.recosdk;

import android.os.Handler;
import android.os.Message;

import java.util.Collection;

/**
 * Delivers results to the listeners held by RecoBeaconManager. Each case reads its listener when
 * the message is handled, and drops the message when that listener is null.
 */
class RegionMessageHandler extends Handler {

    final RecoBeaconManager service;
    RegionMessageHandler(RecoBeaconManager service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            // Reports the region state without filtering, unlike case 3, which acts only on Inside
            // and Outside.
            case 5: {
                if(service.monitoringListener != null) {
                    RegionStateData stateData = (RegionStateData) msg.obj;
                    RECOBeaconRegionState state = stateData.getState().getState();
                    RECOBeaconRegion region = stateData.getRegion();
                    service.monitoringListener.onDetermineState(state, region);
                }
                break;
            }
            // Only Inside and Outside reach the listener; any other state is dropped. Inside
            // passes the beacon collection along, while Outside reports the region alone.
            case 3: {
                if(service.monitoringListener != null) {
                    RegionStateData stateData = (RegionStateData) msg.obj;
                    RECOBeaconRegionState state = stateData.getState().getState();
                    RECOBeaconRegion region = stateData.getRegion();
                    if(state == RECOBeaconRegionState.RECOBeaconRegionInside){
                        Collection<RECOBeacon> beacons = stateData.getBeacons();
                        service.monitoringListener.onRegionBeaconsChanged(region, beacons);
                    }else if(state == RECOBeaconRegionState.RECOBeaconRegionOutside){
                        service.monitoringListener.onExitRegion(region);
                    }
                }
                break;
            }
            // Here msg.obj is a bare RECOBeaconRegion, not RegionStateData; casting it as in cases
            // 3 and 5 would throw.
            case 4: {
                if(service.monitoringListener != null) {
                    RECOBeaconRegion region = (RECOBeaconRegion) msg.obj;
                    service.monitoringListener.onEnterRegion(region);
                }
                break;
            }
            case 8:
                if(service.rangingListener != null) {
                    RegionRangeData rangeData = (RegionRangeData) msg.obj;
                    Collection<RECOBeacon> collection = rangeData.getBeacons();
                    RECOBeaconRegion region = rangeData.getRegion();
                    service.rangingListener.onRangedBeacons(collection, region);
                }
                break;
            case 12:
                if(service.serviceConnectListener != null) {
                    service.serviceConnectListener.onServiceConnected();
                }
                break;
            // Codes 13 and 14 carry no payload; each maps to a fixed ErrorType.
            case 13:
                if(service.serviceConnectListener != null) {
                    service.serviceConnectListener.onServiceFailed(ErrorType.RECO_LOCATION_PERMISSION_NOT_GRANTED);
                }
                break;
            case 14:
                if(service.serviceConnectListener != null) {
                    service.serviceConnectListener.onServiceFailed(ErrorType.ANDROID_SYSTEM_ERROR);
                }
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }
}
