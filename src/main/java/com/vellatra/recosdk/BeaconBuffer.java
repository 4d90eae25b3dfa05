/*
 * Keeps the beacons seen for one ranged region, each with a time-to-live. RECOBeaconService adds
 * beacons as they are seen, reads the list sorted by RSSI for each ranging callback, then ages the
 * list. A beacon that is not seen again is dropped after a few callbacks.
 */
package com.vellatra.recosdk;

import java.util.ArrayList;
import java.util.Collections;

public class BeaconBuffer {
    private ArrayList<RECOBeacon> beacons = new ArrayList<RECOBeacon>();

    protected BeaconBuffer() {
    }

    /**
     * The list is sorted in place by descending RSSI, and the live list is returned rather than a
     * copy.
     */
    protected ArrayList<RECOBeacon> getBeacons() {
        synchronized(beacons) {
            Collections.sort(beacons, RECOBeacon.rssiComparator);
        }
        return beacons;
    }

    protected void addBeacon(RECOBeacon newBeacon) {
        synchronized(beacons) {
            // RECOBeacon equality compares UUID, major and minor, so a fresh sighting replaces the
            // old entry and resets its TTL.
            if (beacons.contains(newBeacon)) {
                beacons.remove(newBeacon);
            }
            newBeacon.setTtl(5);
            beacons.add(newBeacon);
        }
    }

    protected BeaconBuffer ageBeacons() {
        for (int i = 0; i < beacons.size(); i++) {
            int ttl = beacons.get(i).getTtl();
            // A beacon added with TTL 5 is decremented on five calls and removed on the sixth. i--
            // keeps the next element from being skipped after a removal.
            if (ttl == 0) {
                beacons.remove(i--);
            } else {
                beacons.get(i).setTtl(ttl - 1);
            }
        }
        return this;
    }
}
