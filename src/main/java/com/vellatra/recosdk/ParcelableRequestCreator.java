package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds RegionTimeRecord objects from a Parcel. newArray returns a RegionTimeRecord[] rather
 * than Object[], so the result can be cast to the element type.
 */
final class ParcelableRequestCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return newRequest(source);
    }

    public RegionTimeRecord newRequest(final Parcel source) {
        return new RegionTimeRecord(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newRequestArray(size);
    }

    public RegionTimeRecord[] newRequestArray(int size) {
        return new RegionTimeRecord[size];
    }
}
