/*
 * Parcelable pairing of a region with the beacons ranged in it, for passing between processes.
 * writeToParcel writes the region and then the beacons as an array, and readFromParcel must read
 * them in that same order.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class RegionRangeData implements Parcelable
{
    public static final Creator<RegionRangeData> CREATOR = new RegionRangeDataCreator();

    /**
     * Stores the given collection itself rather than a copy.
     */
    protected RegionRangeData(RECOBeaconRegion recoBeaconRegion, Collection<RECOBeacon> recoBeacons) {
        this.region = recoBeaconRegion;
        this.beacons = recoBeacons;
    }

    private RECOBeaconRegion region;
    private Collection<RECOBeacon> beacons;

    protected RegionRangeData(Parcel r)
    {
        readFromParcel(r);
    }

    protected RECOBeaconRegion getRegion()
    {
        return this.region;
    }

    public void readFromParcel(Parcel r) {
        region = r.readParcelable(getClass().getClassLoader());
        Parcelable[] p = r.readParcelableArray(getClass().getClassLoader());
        // Arrays.copyOf into RECOBeacon[] throws ArrayStoreException if any element is not a
        // RECOBeacon. The result is a new ArrayList, whatever collection type was written.
        beacons = new ArrayList<>(Arrays.asList(Arrays.copyOf(p, p.length, RECOBeacon[].class)));
    }

    protected Collection<RECOBeacon> getBeacons()
    {
        return this.beacons;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(region, flags);
        // A null beacons collection throws here.
        out.writeParcelableArray(beacons.toArray(new RECOBeacon[0]), flags);
    }
}
