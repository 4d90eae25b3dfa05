package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Objects;

/**
 * A beacon seen by the scanner, identified by its proximity UUID, major and minor,
 * together with its smoothed signal strength and the distance estimated from it.
 */
public class RECOBeacon implements Parcelable {
    /**
     * The uuid of the RECO beacon.
     */
    private String proximityUuid;
    /**
     * The major number of the RECO beacon.
     */
    private int major;
    /**
     * The minor number of the RECO beacon.
     */
    private int minor;
    /**
     * The calibrated TX power of the RECO beacon.
     */
    private int txPower;

    /**
     * The expected received power of the RECO beacon at 1 meter.
     */
    private int measuredPower;
    /**
     * The most recent RSSI of a RECO beacon.
     */
    private int rssi;
    /**
     * The estimated distance to a RECO beacon.
     */
    private double accuracy;
    /**
     * The proximity zone where a RECO beacon is located.
     */
    private RECOProximity proximity;
    /**
     * class to filter incoming RSSI's.
     */
    private RssiFilter rssiFilter;
    /**
     * A utility {@link Comparator} that orders RECO beacons by descending signal strength.
     */
    protected static Comparator<RECOBeacon> rssiComparator = new RssiComparator();
    /**
     * Number of ranging callbacks before a beacon is dropped.
     */
    private int ttl;

    /**
     * Creates a beacon from its advertised identifiers and power values.
     *
     * @param proximityUuid the uuid of the RECO beacon
     * @param major the major of a RECO beacon
     * @param minor the minor of a RECO beacon
     * @param measuredPower the measured transmit power of a RECO beacon at 1 meter
     * @param txPower the calibrated transmit power of the RECO beacon
     */
    protected RECOBeacon(String proximityUuid, int major, int minor, int measuredPower, int txPower) {
        // Each beacon gets its own filter, so RSSI smoothing never mixes samples from different
        // beacons.
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.txPower = txPower;
        this.rssiFilter = new RssiFilter();
    }

    /**
     * Rebuilds a beacon written by writeToParcel. txPower, ttl and the RSSI filter are not in the
     * parcel and keep their field defaults.
     */
    protected RECOBeacon(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Estimates the distance in meters from the ratio of the RSSI to the power expected at 1 meter.
     */
    private double calculateAccuracy(int rssi, int txPower) {
        // An RSSI of 0 means there is no reading. -1 marks the distance as unknown, and
        // toProximity maps it to Unknown.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // Both values are negative dBm, so the ratio is positive and a weaker signal gives a
        // larger ratio. Example: rssi -59 with power -59 gives ratio 1.0, which the second branch
        // turns into about 1.01 m.
        double ratio = rssi*1.0/txPower;
        // A ratio below 1.0 means the signal is stronger than at 1 m. Example: ratio 0.9 gives
        // 0.9^10, about 0.35 m.
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            // Example: rssi -70 with power -59 gives a ratio of about 1.186, which comes to about
            // 3.47 m.
            double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            return accuracy;
        }
    }

    /**
     * Thresholds are in meters: a negative value (the -1 marker) is Unknown, below 0.55 is
     * Immediate, below 2.0 is Near, and anything else is Far.
     */
    private RECOProximity toProximity(double accuracy) {
        if (accuracy < 0) {
            return RECOProximity.RECOProximityUnknown;
        }
        if (accuracy < 0.55) {
            return RECOProximity.RECOProximityImmediate;
        }
        if (accuracy < 2.0) {
            return RECOProximity.RECOProximityNear;
        }
        return RECOProximity.RECOProximityFar;
    }

    protected void setTtl(int ttl) {
        this.ttl = ttl;
    }

    /**
     * The stored RSSI is the filtered average, and distance and proximity are derived from it
     * rather than from the raw sample. The distance uses measuredPower, not txPower.
     */
    protected void updateRssi(int rssi) {
        this.rssi = rssiFilter.filter(rssi);
        this.accuracy = calculateAccuracy(this.rssi, measuredPower);
        this.proximity = toProximity(accuracy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The estimated distance from the device to the RECO beacon in meters, or -1 if unknown.
     *
     * @return meters (double)
     */
    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public boolean equals(Object other) {
        // Identity is the UUID (compared ignoring case), major and minor. RSSI, distance and TTL
        // are ignored, so a fresh sighting equals the buffered entry it replaces.
        RECOBeacon otherBeacon = (RECOBeacon)other;
        if (!this.proximityUuid.toUpperCase().equals(otherBeacon.proximityUuid.toUpperCase())) {
            return false;
        }
        if (this.major != otherBeacon.major) {
            return false;
        }
        if (this.minor != otherBeacon.minor) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, with the UUID upper-cased as it is compared there.
        return Objects.hash(proximityUuid.toUpperCase(), major, minor);
    }

    /**
     * The calibrated transmit power of the RECO beacon
     *
     * @return db at 1 meter (int)
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * Number of ranging callbacks before a beacon is dropped.
     *
     * @return number of callbacks (int).
     */
    public int getTtl() { return this.ttl; }

    /**
     * The major of the beacon.
     *
     * @return the major of the beacon
     */
    public int getMajor() {
        return major;
    }

    /**
     * The minor of the beacon.
     *
     * @return the minor of the beacon
     */
    public int getMinor() {
        return minor;
    }

    /**
     * The proximity of the beacon from the device.
     *
     * @return The proximity
     */
    public RECOProximity getProximity() {
        return proximity;
    }

    /**
     * The proximity UUID of the beacon.
     *
     * @return the proximity UUID of the beacon
     */
    public String getProximityUuid() {
        return proximityUuid;
    }

    /**
     * The filtered signal strength of the beacon.
     *
     * @return the filtered RSSI of the beacon
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * The calibrated signal strength of the RECO beacon, which can be used for establishing the distance
     * to the RECO beacon.
     *
     * @return The measured power of the RECO beacon.
     */
    public int getMeasuredPower() {
        return measuredPower;
    }

    public static final Parcelable.Creator<RECOBeacon> CREATOR = new RECOBeaconCreator();

    /**
     * The read order must match writeToParcel exactly.
     */
    public void readFromParcel(Parcel in) {
        proximityUuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        measuredPower = in.readInt();
        rssi=in.readInt();
        proximity = in.readParcelable(getClass().getClassLoader());
        accuracy = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // txPower and ttl are not written.
        out.writeString(proximityUuid);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(measuredPower);
        out.writeInt(rssi);
        out.writeParcelable(getProximity(), flags);
        out.writeDouble(getAccuracy());
    }
}
