/*
 * Parcelable creator that rebuilds a RECOProximity from the enum ordinal stored in the parcel as
 * an int.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class ProximityCreator implements Parcelable.Creator {
    public RECOProximity readProximity(Parcel p)
    {
        // The int must be a valid ordinal; any other value throws ArrayIndexOutOfBoundsException.
        return RECOProximity.values()[p.readInt()];
    }

    public RECOProximity[] newProximityArray(int size)
    {
        return new RECOProximity[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return readProximity(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newProximityArray(size);
    }
}
