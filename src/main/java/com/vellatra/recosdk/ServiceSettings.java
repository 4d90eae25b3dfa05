/*
 * Carries the service's background-ranging flag, foreground-ranging flag and ranging mode.
 * RECOBeaconService builds one in setRangingOptions and sends it to the client with message code
 * 12.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceSettings implements Parcelable {
    private boolean useBackground;
    private boolean useForeground;
    private int rangingMode;

    protected boolean isUseBackground() {
        return this.useBackground;
    }

    protected boolean isUseForeground() {
        return this.useForeground;
    }

    protected int getRangingMode() {
        return  this.rangingMode;
    }

    /**
     * backgroundMode is stored in useBackground and foregroundMode in useForeground.
     */
    protected ServiceSettings(boolean backgroundMode, boolean foregroundMode, int rangingMode) {
        this.useBackground = backgroundMode;
        this.useForeground = foregroundMode;
        this.rangingMode = rangingMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ServiceSettings> CREATOR = new ServiceSettingsCreator();

    protected ServiceSettings(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Must read in writeToParcel's order: the two flag bytes, then the int. Any nonzero byte reads
     * as true, matching the 1/0 bytes written for the booleans.
     */
    public void readFromParcel(Parcel in) {
        useBackground = in.readByte() != 0;
        useForeground = in.readByte() != 0;
        rangingMode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) ((useBackground) ? 1 : 0));
        out.writeByte((byte) ((useForeground) ? 1 : 0));
        out.writeInt(rangingMode);
    }
}
