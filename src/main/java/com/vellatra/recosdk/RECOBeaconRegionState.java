package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum RECOBeaconRegionState implements Parcelable {
    RECOBeaconRegionUnknown,
    RECOBeaconRegionInside,
    RECOBeaconRegionOutside;

    public static final Parcelable.Creator<RECOBeaconRegionState> CREATOR = new BeaconRegionStateCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }
}
