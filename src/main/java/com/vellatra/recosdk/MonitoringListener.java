package com.vellatra.recosdk;

import java.util.Collection;

public interface MonitoringListener {
    /**
     * Called with the state determined for a monitored beacon region.
     *
     * @param	state	state of the region.
     * @param	region	RECOBeaconRegion instance specified at calling RecoBeaconManager.startMonitoring() method.
     */
    void onDetermineState(RECOBeaconRegionState state, RECOBeaconRegion region);
    /**
     * Called when a monitored beacon region is entered.
     *
     * @param	region	RECOBeaconRegion instance specified at calling RecoBeaconManager.startMonitoring() method.
     */
    void onEnterRegion(RECOBeaconRegion region);
    /**
     * Called when a monitored beacon region is left.
     *
     * @param	region	RECOBeaconRegion instance specified at calling RecoBeaconManager.startMonitoring() method.
     */
    void onExitRegion(RECOBeaconRegion region);
    /**
     * Reports the beacons found around a monitored region.
     *
     * @param	region	RECOBeaconRegion instance specified at calling RecoBeaconManager.startMonitoring() method.
     * @param	beacons	Collection of RECOBeacon instances.
     */
    void onRegionBeaconsChanged(RECOBeaconRegion region, Collection<RECOBeacon> beacons);
    /**
     *
     * When the erroneous change is made during RECO SDK procedures.
     *
     *@param recoBeaconRegion Assigned RECOBeaconRegion when the error occurred
     *@param error Error type
     */
    void onMonitoringFailed(RECOBeaconRegion recoBeaconRegion, ErrorType error);
}
