/*
 * Parcelable bundle of a region, its RegionStatus and its beacons. The parcel order is region,
 * status, then beacons, and writeToParcel and readFromParcel must keep it in step; changing one
 * without the other misreads every field after the change.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/*
    Pairing a RECO Beacon Region with the State of the Region and its beacons
 */
public class RegionStateData implements Parcelable {

    public static final Creator<RegionStateData> CREATOR = new RegionStateDataCreator();

    /**
     * The status and beacon collection are kept as passed, not copied.
     */
    protected RegionStateData(RECOBeaconRegion recoBeaconRegion, RegionStatus recoBeaconRegionStatus, Collection<RECOBeacon> recoBeacons) {
        this.region = recoBeaconRegion;
        this.state = recoBeaconRegionStatus;
        this.beacons = recoBeacons;
    }

    private RECOBeaconRegion region;
    private RegionStatus state;
    private Collection<RECOBeacon> beacons;

    protected RegionStateData(Parcel r)
    {
        readFromParcel(r);
    }

    protected RECOBeaconRegion getRegion()
    {
        return this.region;
    }

    public void readFromParcel(Parcel r) {
        region = r.readParcelable(getClass().getClassLoader());
        // RegionStatus writes only its current state, so the status read here lacks the sender's
        // enter time, previous state and beacons.
        state = r.readParcelable(getClass().getClassLoader());
        Parcelable[] p = r.readParcelableArray(getClass().getClassLoader());
        // Read beacons always land in a new ArrayList, and an element that is not a RECOBeacon
        // throws ArrayStoreException.
        beacons = new ArrayList<>(Arrays.asList(Arrays.copyOf(p, p.length, RECOBeacon[].class)));
    }

    protected RegionStatus getState()
    {
        return this.state;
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
        out.writeParcelable(state, flags);
        out.writeParcelableArray(beacons.toArray(new RECOBeacon[0]), flags);
    }
}
