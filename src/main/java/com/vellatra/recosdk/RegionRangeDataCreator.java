/*
 * Parcelable creator for RegionRangeData, the per-region beacon list that RECOBeaconService sends
 * to the client. Both untyped Creator methods forward to typed helpers.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RegionRangeDataCreator implements Parcelable.Creator {

    public RegionRangeData createRegionRangeData(Parcel in) {
        return new RegionRangeData(in);
    }

    public RegionRangeData[] newRegionRangeDataArray(int size) {
        return new RegionRangeData[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRegionRangeData(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionRangeDataArray(size);
    }
}
