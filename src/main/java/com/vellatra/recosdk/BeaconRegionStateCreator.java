/*
 * Rebuilds RECOBeaconRegionState values from a Parcel, where each is stored as an int index, and
 * makes typed arrays; the untyped Creator methods delegate to these typed ones.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BeaconRegionStateCreator implements Parcelable.Creator
{
    public RECOBeaconRegionState readState(Parcel in)
    {
        // The int read is an index into values(); one outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return RECOBeaconRegionState.values()[in.readInt()];
    }

    public RECOBeaconRegionState[] newStateArray(int size)
    {
        return new RECOBeaconRegionState[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return readState(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newStateArray(size);
    }
}
