/*
 * Pairs a beacon region with a start time and an end time, and can be sent across process
 * boundaries as a Parcelable. The fields are set once, through either constructor, and are only
 * read afterwards through the getters.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

public class RegionTimeRecord implements Parcelable {
    private RECOBeaconRegion region;
    private long startTime;
    private long endTime;

    public RECOBeaconRegion getRegion() {
        return this.region;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    protected RegionTimeRecord(RECOBeaconRegion region, long startTime, long endTime) {
        this.region = region;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RegionTimeRecord> CREATOR = new RegionTimeRecordCreator();

    protected RegionTimeRecord(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in the same order as writeToParcel: the region, then the start time, then the end
     * time. The region is read with this class's loader, which also loads RECOBeaconRegion in the
     * same package.
     */
    public void readFromParcel(Parcel in) {
        region = in.readParcelable(getClass().getClassLoader());
        startTime = in.readLong();
        endTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(region, flags);
        out.writeLong(startTime);
        out.writeLong(endTime);
    }
}
