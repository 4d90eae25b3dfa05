/*
 * Parcelable creator that rebuilds ServiceSettings objects from a Parcel through that class's
 * Parcel constructor and allocates typed arrays of them. Because the interface is used raw, the
 * overridden methods return Object and delegate to typed helpers.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

final class ServiceSettingsCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createServiceSettings(source);
    }

    public ServiceSettings createServiceSettings(Parcel source){
        return new ServiceSettings(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newServiceSettingsArray(size);
    }

    public ServiceSettings[] newServiceSettingsArray(int size){
        return new ServiceSettings[size];
    }
}
