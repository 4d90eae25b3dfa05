package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds RegionStatus from a parcel. The untyped overrides delegate to
 * the typed helpers.
 */
final class RegionStateCreator implements Parcelable.Creator {
    public RegionStatus createRegionState(Parcel in) {
        return new RegionStatus(in);
    }

    public RegionStatus[] newRegionStateArray(int size) {
        return  new RegionStatus[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRegionState(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionStateArray(size);
    }
}
