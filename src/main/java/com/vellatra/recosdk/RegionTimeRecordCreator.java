/*
 * Parcelable creator that rebuilds RegionTimeRecord objects from a Parcel through that class's
 * Parcel constructor and allocates typed arrays of them. Because the interface is used raw, the
 * overridden methods return Object and delegate to typed helpers.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RegionTimeRecordCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createRegionTimeRecord(source);
    }

    public RegionTimeRecord createRegionTimeRecord(final Parcel source) {
        return new RegionTimeRecord(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newRegionTimeRecordArray(size);
    }

    public RegionTimeRecord[] newRegionTimeRecordArray(int size) {
        return new RegionTimeRecord[size];
    }
}
