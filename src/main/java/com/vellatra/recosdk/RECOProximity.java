package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum RECOProximity implements Parcelable {
    RECOProximityUnknown,
    RECOProximityImmediate,
    RECOProximityNear,
    RECOProximityFar;

    public static final Parcelable.Creator<RECOProximity> CREATOR = new ProximityCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }
}
