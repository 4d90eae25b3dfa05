package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds RegionStateData from a parcel. The untyped overrides delegate
 * to the typed helpers.
 */
final class RangingResultCreator implements Parcelable.Creator {
    public RegionStateData createRangingResult(Parcel in) {
        return new RegionStateData(in);
    }

    public RegionStateData[] newRangingResultArray(int size) {
        return  new RegionStateData[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRangingResult(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRangingResultArray(size);
    }
}
