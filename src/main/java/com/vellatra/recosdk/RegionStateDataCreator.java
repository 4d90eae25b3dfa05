/*
 * Parcelable creator for RegionStateData, which carries a region's state to the client. The
 * untyped Creator callbacks forward to typed helpers that construct from a Parcel.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RegionStateDataCreator implements Parcelable.Creator {
    public RegionStateData createRegionStateData(Parcel in) {
        return new RegionStateData(in);
    }

    public RegionStateData[] newRegionStateDataArray(int size) {
        return  new RegionStateData[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRegionStateData(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionStateDataArray(size);
    }
}
