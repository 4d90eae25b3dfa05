/*
 * Parcelable creator for RegionStatus, the per-region monitoring state. The untyped Creator
 * callbacks delegate to typed helpers that build instances or arrays.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RegionStatusCreator implements Parcelable.Creator {
    public RegionStatus createRegionStatus(Parcel in) {
        return new RegionStatus(in);
    }

    public RegionStatus[] newRegionStatusArray(int size) {
        return  new RegionStatus[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRegionStatus(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionStatusArray(size);
    }
}
