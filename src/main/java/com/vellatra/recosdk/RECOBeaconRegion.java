package com.vellatra.recosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Represents a region that is defined either by a proximity UUID, by a proximity UUID + major, or by a
 * proximity UUID + major + minor.  A null major or minor matches any value.
 *
 * @see RecoBeaconManager
 *
 */
public class RECOBeaconRegion implements Parcelable {

    private final String defaultUuid = "24DDF4118CF1440C87CDE368DAF9C93E";
    /**
     * A client-specified unique id that identifies the region; equality and hashing are based on it.
     */
    private String identifier;
    /**
     * The proximity UUID, stored without dashes.
     */
    private String proximityUuid;
    /**
     * The major id for the proximity UUID that can be used for subgrouping a collection of beacons.
     *
     * If major is null it means any major in the region will be ranged/monitored
     */
    private Integer major;
    /**
     * The minor id for subgrouping beacons by major and proximity UUID.
     *
     * If minor is null it means any minor in the region will be ranged/monitored
     */
    private Integer minor;

    /**
     * When this is false, the service still sends state messages but skips the entry message.
     */
    private boolean notifyOnEntry;
    private boolean notifyOnExit;
    /**
     * How long to remain in ENTER state before dropping to EXIT state
     */
    private long timeoutMillis = TimeUnit.SECONDS.toMillis(60);

    /**
     * Construct a new region by specifying the proximityUuid, major and minor and uniqueIdentifier.
     * <p>
     * If you omit the proximityUuid (i.e. use null or an empty string) a UUID of 24DDF4118CF1440C87CDE368DAF9C93E will be assumed.
     *
     * @param proximityUuid the proximity UUID, with or without dashes.
     * @param major (optional) the major id for the proximityUuid that can be used for sub-grouping a collection of
     *        beacons.  Default: any major in the region will be ranged/monitored.
     * @param minor (optional) the minor id for the proximityUuid that can be used for sub-grouping a collection of beacons.
     *        Default: any minor in the region will be ranged/monitored.
     * @param identifier The client-specified unique identifier for this region.
     * @throws java.lang.RuntimeException if the proximityUuid does not have 32 hex digits.
     * @throws java.lang.NullPointerException if the region has a null identifier.
     *
     */
    public RECOBeaconRegion(String proximityUuid, Integer major, Integer minor, String identifier) {
        // A null or empty UUID falls back to defaultUuid. Dashes are removed before the length
        // check, so a 36-character dashed UUID becomes 32 characters and passes. The check counts
        // characters only.
        String uuid = proximityUuid;
        if (uuid == null || uuid.length() == 0) {
            uuid = defaultUuid;
        }
        uuid = uuid.replaceAll("-", "");

        if (uuid.length() != 32)  {
            throw new RuntimeException("Invalid proximityUUID. Check proximityUUID first.");
        }

        // This runs after the UUID check, so a call with both a bad UUID and a null identifier
        // throws the RuntimeException first.
        Objects.requireNonNull(identifier, "RECOBeaconRegion cannot have null uniqueIdentifier. Call with uniqueIdentifier.");
        this.proximityUuid = uuid;
        this.identifier = identifier;
        this.major = major;
        this.minor = minor;
        // Both notifications default to on.
        this.notifyOnEntry = true;
        this.notifyOnExit = true;
    }

    /**
     * Construct a new region by specifying the proximityUuid, major, and uniqueIdentifier.
     * <p>
     * If you omit the proximityUuid (i.e. use null or an empty string) a UUID of 24DDF4118CF1440C87CDE368DAF9C93E will be
     * assumed.
     *
     * @param proximityUuid the proximity UUID, with or without dashes.
     * @param major (optional) the major id for the proximityUuid that can be used for sub-grouping a collection of
     *        beacons.  Default: any major in the region will be ranged/monitored.
     * @param identifier The client-specified unique identifier for this region.
     *
     * @throws java.lang.RuntimeException if the proximityUuid does not have 32 hex digits.
     * @throws java.lang.NullPointerException if the region has a null identifier.
     */
    public RECOBeaconRegion(String proximityUuid, Integer major, String identifier) {
        this(proximityUuid, major, null, identifier);
    }

    /**
     * Construct a new region that matches any major and minor of the given proximity UUID.
     * <p>
     * If you omit the proximityUuid (i.e. use null or an empty string) a UUID of 24DDF4118CF1440C87CDE368DAF9C93E will be assumed.
     *
     * @param proximityUuid the proximity UUID, with or without dashes.
     * @param identifier The client-specified unique identifier for this region.
     *
     * @throws java.lang.RuntimeException if the proximityUuid does not have 32 hex digits.
     * @throws java.lang.NullPointerException if the region has a null identifier.
     */
    public RECOBeaconRegion(String proximityUuid, String identifier) {
        this(proximityUuid, null, null, identifier);
    }

    /**
     * A null major or minor acts as a wildcard. The Integer fields unbox against the int getters,
     * so they are compared by value. UUIDs are compared ignoring case.
     */
    boolean matches(RECOBeacon otherBeacon) {
        if (minor != null && minor != otherBeacon.getMinor()) {
            return false;
        }
        if (major != null && major != otherBeacon.getMajor()) {
            return false;
        }
        if (proximityUuid != null && !(proximityUuid.toUpperCase().equals(otherBeacon.getProximityUuid().toUpperCase()))) {
            return false;
        }

        return true;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public static final Parcelable.Creator<RECOBeaconRegion> CREATOR = new RegionCreator();

    protected RECOBeaconRegion(Parcel in) {
        readFromParcel(in);
    }

    public boolean isNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean isNotifyOnExit() {
        return notifyOnExit;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses only the identifier, ignoring case. Regions that share an identifier but
        // differ in UUID, major or minor are equal, so in the service maps one replaces the other.
        RECOBeaconRegion otherRegion = (RECOBeaconRegion) other;
        if (this.identifier == null) {
            return true;
        }
        return this.identifier.toUpperCase().equals(otherRegion.getIdentifier().toUpperCase());
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int hashCode() {
        return this.identifier.toUpperCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        proximityUuid = in.readString();
        identifier = in.readString();
        // -1 is written for a null major or minor
        int readMajor = in.readInt();
        major = (readMajor == -1) ? null : readMajor;
        int readMinor = in.readInt();
        minor = (readMinor == -1) ? null : readMinor;
        notifyOnEntry = in.readByte() != 0;
        notifyOnExit = in.readByte() != 0;
        timeoutMillis = in.readLong();
    }

    public void setNotifyOnEntry(boolean notifyOnEntry) {
        this.notifyOnEntry = notifyOnEntry;
    }

    public void setNotifyOnExit(boolean notifyOnExit) {
        this.notifyOnExit = notifyOnExit;
    }

    /**
     * The service passes this value to RegionStatus.isExpired in its exit check.
     */
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(proximityUuid);
        out.writeString(identifier);
        // A null major or minor is written as -1, and readFromParcel turns it back into null.
        out.writeInt((major == null) ? -1 : major);
        out.writeInt((minor == null) ? -1 : minor);
        out.writeByte((byte) ((notifyOnEntry) ? 1 : 0));
        out.writeByte((byte) ((notifyOnExit) ? 1 : 0));
        out.writeLong(timeoutMillis);
    }
}
