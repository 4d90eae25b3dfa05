package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds RegionRangeData from a parcel. The untyped overrides delegate
 * to the typed helpers.
 */
final class RegionBeaconsCreator implements Parcelable.Creator {

    public RegionRangeData createRegionBeacons(Parcel in) {
        return new RegionRangeData(in);
    }

    public RegionRangeData[] newRegionBeaconsArray(int size) {
        return new RegionRangeData[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRegionBeacons(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionBeaconsArray(size);
    }
}
