/*
 * Handles each Bluetooth LE scan result. It parses the scan record into a beacon, keeps one beacon
 * object per proximity UUID, major and minor in the service's beaconsByKey map, and updates that
 * object's signal strength. When the service has ranging regions, it adds the beacon to the buffer
 * of every region that matches it. All of this state lives in the service, which the callback
 * reads and writes on each scan.
 */
package com.vellatra.recosdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collection;

class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {

    final RECOBeaconService service;
    BeaconScanCallback(RECOBeaconService service) {
        super();
        this.service = service;
    }

    /**
     * Returns the regions whose matches test accepts the beacon, in iteration order, or an empty
     * list when none do.
     */
    private ArrayList<RECOBeaconRegion> filterRegions(RECOBeacon beacon, Collection<RECOBeaconRegion> allRegions) {
        ArrayList<RECOBeaconRegion> notifiedRegions = new ArrayList<RECOBeaconRegion>();
        for(RECOBeaconRegion region : allRegions) {
            if(region.matches(beacon)) {
                notifiedRegions.add(region);
            }
        }
        return notifiedRegions;
    }

    private void notifyRegions(RECOBeacon beacon) {
        Collection<RECOBeaconRegion> allRegions = service.rangingRegions.keySet();

        ArrayList<RECOBeaconRegion> matchedRegions = filterRegions(beacon, allRegions);

        if(matchedRegions.isEmpty()) {
            return;
        }

        for(RECOBeaconRegion region : matchedRegions){
            BeaconBuffer bb = service.rangingRegions.get(region);
            bb.addBeacon(beacon);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Clamps readings of 0 or above to 0, so a reported 5 is stored as 0 while -70 is kept as
        // is.
        if(rssi >= 0)
            rssi = 0;

        RECOBeacon beacon = BeaconUtils.parseBeacons(scanRecord, service.foregroundMode);
        if (beacon != null) {
            String uniqueKey = beacon.getProximityUuid()+"-"+beacon.getMajor()+"-"+beacon.getMinor();
            RECOBeacon registeredBeacon;
            // Reusing the stored object means repeated sightings of, say, key uuid-1-2 update one
            // beacon instead of replacing it; the put below inserts first-seen beacons and
            // re-stores the same object otherwise.
            if(service.beaconsByKey.containsKey(uniqueKey)) {
                registeredBeacon = service.beaconsByKey.get(uniqueKey);
            } else {
                registeredBeacon = beacon;
            }
            registeredBeacon.updateRssi(rssi);

            service.beaconsByKey.put(uniqueKey, registeredBeacon);
            if(service.hasRangingRegions()) {
                notifyRegions(registeredBeacon);
            }
        }
    }
}
