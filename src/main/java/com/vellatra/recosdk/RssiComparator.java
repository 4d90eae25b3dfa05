/*
 * Sorts beacons by descending filtered RSSI. For example, -60 sorts before -75, because -75 -
 * (-60) is negative.
 */
package com.vellatra.recosdk;

import java.util.Comparator;

final class RssiComparator implements Comparator<RECOBeacon> {
    public int compareByRssi(RECOBeacon lhs, RECOBeacon rhs) {
        return rhs.getRssi() - lhs.getRssi();
    }

    @Override
    public int compare(RECOBeacon lhs, RECOBeacon rhs) {
        return this.compareByRssi(lhs, rhs);
    }
}
