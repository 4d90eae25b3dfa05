package com.vellatra.recosdk;

import java.util.Collection;

public interface RangingListener {
    /**
     * Delivers the beacons detected for a region passed to
     * {@link RecoBeaconManager#startRanging(RECOBeaconRegion)}.
     *
     * @param beacons    Collection of RECOBeacon instances detected in the region.
     * @param region    RECOBeaconRegion instance specified at calling RecoBeaconManager.startRanging() method.
     */
    void onRangedBeacons(Collection<RECOBeacon> beacons, RECOBeaconRegion region);

    /**
     * When the erroneous change is made during RECO SDK procedures
     *
     * @param recoBeaconRegion Assigned RECOBeaconRegion when the error occurred
     * @param error Error type
     */
    void onRangingFailed(RECOBeaconRegion recoBeaconRegion, ErrorType error);
}
