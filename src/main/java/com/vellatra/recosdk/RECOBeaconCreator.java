/*
 * Rebuilds RECOBeacon objects from a Parcel for Android's Parcelable machinery. The untyped
 * Creator methods delegate to typed helpers that call the Parcel constructor or allocate an array.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class RECOBeaconCreator implements Parcelable.Creator {
    public RECOBeacon createRECOBeacon(Parcel in) {
        return new RECOBeacon(in);
    }

    public RECOBeacon[] newRECOBeaconArray(int size) {
        return new RECOBeacon[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createRECOBeacon(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newRECOBeaconArray(size);
    }

}
