/*
 * Delivers results to the manager's listeners by dispatching on each Message's what code: 3, 4 and
 * 5 go to the monitoring listener, 8 goes to the ranging listener, and 12, 13 and 14 go to the
 * service-connection listener. Every case first checks that its listener is non-null, so a message
 * that arrives while that listener is unset is dropped. The no-argument Handler constructor binds
 * to the Looper of the thread that creates it, so the callbacks run on that thread. Unknown codes
 * are ignored.
 */
package com.vellatra.recosdk;

import android.os.Handler;
import android.os.Message;

import java.util.Collection;

class RegionMessageHandler extends Handler {

    final RecoBeaconManager manager;
    RegionMessageHandler(RecoBeaconManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            // Reports the determined state of a region; msg.obj has to be a RegionStateData, or
            // the cast throws ClassCastException.
            case 5: {
                if(manager.monitoringListener != null) {
                    RegionStateData stateData = (RegionStateData) msg.obj;
                    RECOBeaconRegionState state = stateData.getState().getState();
                    RECOBeaconRegion region = stateData.getRegion();
                    manager.monitoringListener.onDetermineState(state, region);
                }
                break;
            }
            case 3: {
                if(manager.monitoringListener != null) {
                    RegionStateData stateData = (RegionStateData) msg.obj;
                    RECOBeaconRegionState state = stateData.getState().getState();
                    RECOBeaconRegion region = stateData.getRegion();
                    // Only the inside and outside states produce a callback: inside passes the
                    // region's current beacons, and any other state is ignored.
                    if(state == RECOBeaconRegionState.RECOBeaconRegionInside){
                        Collection<RECOBeacon> beacons = stateData.getBeacons();
                        manager.monitoringListener.onRegionBeaconsChanged(region, beacons);
                    }else if(state == RECOBeaconRegionState.RECOBeaconRegionOutside){
                        manager.monitoringListener.onExitRegion(region);
                    }
                }
                break;
            }
            // Here msg.obj is the region itself, not a RegionStateData.
            case 4: {
                if(manager.monitoringListener != null) {
                    RECOBeaconRegion region = (RECOBeaconRegion) msg.obj;
                    manager.monitoringListener.onEnterRegion(region);
                }
                break;
            }
            case 8:
                if(manager.rangingListener != null) {
                    RegionRangeData rangeData = (RegionRangeData) msg.obj;
                    Collection<RECOBeacon> collection = rangeData.getBeacons();
                    RECOBeaconRegion region = rangeData.getRegion();
                    manager.rangingListener.onRangedBeacons(collection, region);
                }
                break;
            // Codes 12 to 14 carry no payload; the what value alone selects connected, missing
            // location permission, or system error.
            case 12:
                if(manager.serviceConnectListener != null) {
                    manager.serviceConnectListener.onServiceConnected();
                }
                break;
            case 13:
                if(manager.serviceConnectListener != null) {
                    manager.serviceConnectListener.onServiceFailed(ErrorType.RECO_LOCATION_PERMISSION_NOT_GRANTED);
                }
                break;
            case 14:
                if(manager.serviceConnectListener != null) {
                    manager.serviceConnectListener.onServiceFailed(ErrorType.ANDROID_SYSTEM_ERROR);
                }
                break;
            default:
                break;
        }
    }
}
