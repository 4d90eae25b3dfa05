/*
 * Parcelable creator for RECOBeaconRegion. Reading delegates to the region's Parcel constructor,
 * and newArray returns a RECOBeaconRegion array of nulls with the requested size.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RegionCreator implements Parcelable.Creator {

    public RECOBeaconRegion readRegion(Parcel in)
    {
        return new RECOBeaconRegion(in);
    }

    public RECOBeaconRegion[] newRegionArray(int size)
    {
        return new RECOBeaconRegion[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return readRegion(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionArray(size);
    }
}
