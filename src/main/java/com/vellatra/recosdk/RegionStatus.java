/*
 * Per-region monitoring record: the current and previous state, whether the last setState changed
 * it, the entry time used for expiry and the region's beacons. Only state crosses a parcel. An
 * instance built from a Parcel therefore has enterTime 0, a null previousState and a null beacons
 * list, unlike one from the no-arg constructor.
 */
package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

/**
  The {@link RegionStatus} is used while monitoring to track the status of region.<br/>
 */
public class RegionStatus implements Parcelable{

    public static final Parcelable.Creator<RegionStatus> CREATOR = new RegionStatusCreator();

    /**
     * An enterTime of -1 marks no recorded entry, and isExpired treats that as never expiring.
     */
    protected RegionStatus() {
        enterTime = -1L;
        previousState = null;
        state = RECOBeaconRegionState.RECOBeaconRegionUnknown;
        stateChanged = false;
        beacons = new ArrayList<RECOBeacon>();
    }

    protected RegionStatus(Parcel r) {
        readFromParcel(r);
    }

    protected void readFromParcel(Parcel r) {
        state = r.readParcelable(getClass().getClassLoader());
    }

    private long enterTime;
    private RECOBeaconRegionState previousState;
    private RECOBeaconRegionState state;
    private boolean stateChanged;
    private ArrayList<RECOBeacon> beacons;


    /**
     * Going from Unknown to Inside sets stateChanged true, and Inside to Inside sets it false.
     * Each call overwrites previousState, so a repeated state replaces the earlier one.
     */
    protected void setState(RECOBeaconRegionState state) {
        previousState = this.state;
        this.state = state;
        if(previousState == state) {
            stateChanged = false;
        } else {
            stateChanged = true;
        }
    }

    protected boolean isStateChanged() {
        return stateChanged;
    }

    /**
     * Always returns true, and records nowTime as the start of the expiry window.
     */
    protected boolean enterRegion(long nowTime) {
        this.enterTime = nowTime;
        setState(RECOBeaconRegionState.RECOBeaconRegionInside);
        return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Expires only when strictly more than expirationPeriodMillis has passed. Entered at 1000 with
     * a period of 10000, it is not expired at 11000 and is expired at 11001. Expiry resets
     * enterTime to -1, so later calls return false until the next enterRegion.
     */
    protected boolean isExpired(long currentTime, long expirationPeriodMillis) {
        boolean isExpired = false;
        if(enterTime != -1 && (currentTime - enterTime) > expirationPeriodMillis) {
            isExpired = true;
        }
        if(isExpired) {
            enterTime = -1L;
        }
        return isExpired;
    }

    protected RECOBeaconRegionState getState(){
        return state;
    }

    protected RECOBeaconRegionState getPreviousState(){
        return previousState;
    }

    /**
     * Sorts the shared list in place under its lock and returns that same list, not a copy.
     */
    protected ArrayList<RECOBeacon> getSortedBeacons(){
        synchronized(beacons){
            Collections.sort(beacons, RECOBeacon.rssiComparator);
            return beacons;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(state, flags);
    }
}
