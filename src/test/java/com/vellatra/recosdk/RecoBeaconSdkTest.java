/*
 * Tests the beacon SDK on its own, with the test standing in for the Bluetooth radio and the alarm
 * clock. radio() grants location, turns Bluetooth on, clears the RecoBeaconManager singleton and
 * routes bindService to a real RECOBeaconService binder. scan hands advertisement bytes to the
 * SDK's registered LE scan callback. fire triggers a scheduled alarm by its broadcast action, so
 * scan cycles, ranging reports and timeouts happen exactly when a test asks. Client records every
 * listener call as a string, and each test compares that list with the exact expected order.
 */
package com.vellatra.recosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The beacon SDK alone, with the test playing the Bluetooth radio. */
@RunWith(RobolectricTestRunner.class)
public class RecoBeaconSdkTest {
    /**
     * The proximity UUID used in every advertisement. HEX is the same value without dashes, the
     * form that getProximityUuid is expected to return.
     */
    public static final String BEACON = "6A1F2C3E-5B4D-4E8F-9A0B-1C2D3E4F5A6B";
    /**
     * Broadcast actions of the SDK's scheduled alarms. alarm() and fire() find an alarm by
     * matching these exactly.
     */
    public static final String START = "com.vellatra.recosdk.START_SCANNING";
    public static final String STOP = "com.vellatra.recosdk.STOP_SCANNING";
    static final String RANGING = "com.vellatra.recosdk.CALL_RANGING_LISTENER";
    static final String TIMEOUT = "com.vellatra.recosdk.BACKGROUND_RANGING_TIMEOUT";
    private static final String HEX = BEACON.replace("-", "");

    /** An iBeacon advertisement; with reco, also the RECO service UUID (little endian). */
    public static byte[] advert(String uuid, int major, int minor, int power, boolean reco) {
        // The header takes 9 bytes. The UUID adds 16, major and minor 2 each, and power 1, so a
        // plain advertisement fills 30 bytes of the 62-byte buffer, and the RECO part takes it to
        // 48. The unused tail stays zero.
        ByteBuffer b = ByteBuffer.allocate(62).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        // ByteBuffer writes shorts big-endian, so major 258 becomes bytes 0x01 0x02 and is read
        // back as 258 in the second test. The power byte keeps its sign, so -59 comes back as -59.
        b.put(bytes(uuid)).putShort((short) major).putShort((short) minor).put((byte) power);
        if (reco) {
            byte[] service = bytes("28F67260-1000-48B3-ADE7-6CDA36C999D5");
            b.put(new byte[] {0x11, 7});
            // Writes the 16 service UUID bytes from last to first, the little-endian order that
            // the doc comment names.
            for (int i = 15; i >= 0; i--) b.put(service[i]);
        }
        return b.array();
    }

    private static byte[] bytes(String uuid) {
        UUID u = UUID.fromString(uuid);
        // Most significant half first, so the 16 bytes are the UUID's hex digits in printed order.
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The device: location granted, Bluetooth on, RECOBeaconService reached through bindService. */
    public static RECOBeaconService radio() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the permission and the enabled adapter are needed before scanning can work. The
        // failure test later revokes the permission to provoke errors.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        // Clears the singleton so the next getInstance builds a fresh manager. Otherwise listeners
        // and bind state from an earlier test would leak in.
        ReflectionHelpers.setStaticField(RecoBeaconManager.class, "instance", null);
        RECOBeaconService service = Robolectric.buildService(RECOBeaconService.class).create().get();
        // bindService on the application now connects straight to this service's binder, so bind
        // runs without a real service process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RECOBeaconService.class), service.onBind(null));
        return service;
    }

    public static boolean scanning() {
        // True while any LE scan callback is registered on the fake adapter.
        return !shadowOf(adapter()).getLeScanCallbacks().isEmpty();
    }

    public static void scan(byte[] record, int rssi) {
        // getSingleLeScanCallback requires exactly one registered callback. It gets a null device
        // plus the given rssi and record.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(null, rssi, record);
    }

    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Matches on the action of the Intent saved in the alarm's PendingIntent. A null
            // result means no alarm with that action is scheduled, which the tests use to show an
            // alarm was cancelled.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** Fires the scheduled alarm with this broadcast action and runs what it posts. */
    public static void fire(String action) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(action);
        assertNotNull("no alarm " + action, a);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).fireAlarm(a);
        // The fired broadcast posts its work to the main looper, which is drained here.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Implements all three listener types so every callback lands in one ordered list. ranged
     * keeps only the most recent ranging result.
     */
    static class Client implements ServiceConnectListener, MonitoringListener, RangingListener {
        final List<String> calls = new ArrayList<>();
        Collection<RECOBeacon> ranged;

        public void onServiceConnected() { calls.add("connected"); }
        public void onServiceFailed(ErrorType e) { calls.add("failed " + e); }
        /**
         * The state is added by its enum name, giving entries such as "RECOBeaconRegionInside
         * home".
         */
        public void onDetermineState(RECOBeaconRegionState s, RECOBeaconRegion r) { calls.add(s + " " + r.getIdentifier()); }
        public void onEnterRegion(RECOBeaconRegion r) { calls.add("enter " + r.getIdentifier()); }
        public void onExitRegion(RECOBeaconRegion r) { calls.add("exit " + r.getIdentifier()); }
        public void onRegionBeaconsChanged(RECOBeaconRegion r, Collection<RECOBeacon> b) { calls.add("beacons " + b.size()); }
        public void onMonitoringFailed(RECOBeaconRegion r, ErrorType e) { calls.add("monitoring " + e); }
        public void onRangedBeacons(Collection<RECOBeacon> b, RECOBeaconRegion r) { ranged = b; calls.add("ranged " + r.getIdentifier()); }
        public void onRangingFailed(RECOBeaconRegion r, ErrorType e) { calls.add("ranging " + e); }
    }

    private Application app;
    private Client client;
    private RecoBeaconManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        radio();
        client = new Client();
        // Taken after radio() cleared the singleton, so it is this test's manager. Listeners are
        // set before bind.
        manager = RecoBeaconManager.getInstance(app);
        manager.setMonitoringListener(client);
        manager.setRangingListener(client);
    }

    @Test
    public void bindMonitorRangeRequestStateAndUnbind() throws Exception {
        manager.bind(client);
        // The service connection is delivered through the main looper, so "connected" appears only
        // after idle.
        idle();
        assertTrue(manager.isBound());
        RECOBeaconRegion home = new RECOBeaconRegion(BEACON, "home");
        manager.startMonitoring(home);
        idle();
        assertTrue(scanning());
        // STOP ends a scan cycle and START begins the next. Each cycle's sightings decide the
        // region state.
        fire(STOP);                                   // a cycle without the beacon
        fire(START);
        scan(advert(BEACON, 1, 2, -59, true), -59);
        fire(STOP);                                   // a cycle with it
        manager.requestState(home);
        idle();

        manager.startRanging(home);
        idle();
        // Two readings of the same beacon within one ranging period; they are averaged below.
        scan(advert(BEACON, 1, 2, -59, true), -50);
        scan(advert(BEACON, 1, 2, -59, true), -70);
        scan(advert(BEACON, 1, 3, -59, false), -50);  // no RECO marker: ignored in strict mode
        // RANGING is the alarm that delivers the period's beacons to onRangedBeacons.
        fire(RANGING);
        RECOBeacon b = client.ranged.iterator().next();
        assertEquals(1, client.ranged.size());
        assertEquals(HEX, b.getProximityUuid());
        assertEquals(2, b.getMinor());
        // Worked: -50 dBm is 1e-5 mW and -70 dBm is 1e-7 mW. Their mean is 5.05e-6 mW, and
        // 10·log10 of that is -52.97, which rounds to -53.
        assertEquals(-53, b.getRssi());               // -50 and -70 averaged in milliwatts
        // The expected distance equals (-53 / -59)^10, that is 0.898^10 = 0.34.
        assertEquals(0.34, b.getAccuracy(), 0.01);
        assertEquals(RECOProximity.RECOProximityImmediate, b.getProximity());
        manager.stopRanging(home);
        idle();
        // Stopping ranging removes its scheduled alarms, so alarm() finds none.
        assertNull(alarm(RANGING));
        assertNull(alarm(TIMEOUT));                   // its background timeout goes with it

        home.setTimeoutMillis(1);                     // not seen after the timeout: left
        // Thread.sleep passes real time, so the last sighting is well past the 1 ms timeout before
        // the next cycle runs.
        Thread.sleep(20);
        fire(START);
        fire(STOP);
        manager.stopMonitoring(home);
        // After getInstance is called with a context whose unbindService throws, the unbind below
        // must still complete and leave the manager unbound.
        RecoBeaconManager.getInstance(new ContextWrapper(app) {  // another screen, which never bound
            @Override public void unbindService(ServiceConnection c) { throw new IllegalArgumentException("Service not registered"); }
        });
        manager.unbind();
        idle();
        assertFalse(manager.isBound());
        // Unbinding stops the scan and cancels the START alarm.
        assertFalse(scanning());
        assertNull(alarm(START));
        // The whole callback order is fixed, so adding, removing or reordering any step above
        // changes this list.
        assertEquals(Arrays.asList("connected", "enter home", "RECOBeaconRegionOutside home",
                "RECOBeaconRegionInside home", "beacons 1", "RECOBeaconRegionInside home", "ranged home",
                "RECOBeaconRegionOutside home", "exit home"), client.calls);
    }

    @Test
    public void advertisementsRssiDistanceAndRegionRules() {
        // Strict parsing (true) returns null for an advertisement without the RECO service UUID.
        assertNull(BeaconUtils.parseBeacons(advert(BEACON, 1, 2, -59, false), true));
        byte[] other = advert(BEACON, 1, 2, -59, true);
        other[5] = 0x4D;                              // not Apple's iBeacon prefix
        // Byte 5 sits inside the header; changing it makes even non-strict parsing return null.
        assertNull(BeaconUtils.parseBeacons(other, false));
        RECOBeacon b = BeaconUtils.parseBeacons(advert(BEACON, 258, 3, -59, false), false);
        assertEquals(HEX, b.getProximityUuid());
        assertEquals(258, b.getMajor());
        assertEquals(-59, b.getMeasuredPower());

        // A single reading equal to the measured power gives Near.
        b.updateRssi(-59);
        assertEquals(RECOProximity.RECOProximityNear, b.getProximity());
        for (int i = 0; i < 5; i++) b.updateRssi(-70);  // the first sample has left the five
        assertEquals(-70, b.getRssi());
        // Worked: the ratio is -70 / -59 = 1.186. The expected 3.47 equals 0.89976 × 1.186^7.7095
        // + 0.111 = 3.36 + 0.11.
        assertEquals(3.47, b.getAccuracy(), 0.01);
        assertEquals(RECOProximity.RECOProximityFar, b.getProximity());
        RECOBeacon silent = BeaconUtils.parseBeacons(advert(BEACON, 1, 1, -59, false), false);
        // An rssi of 0 yields distance -1.0 and Unknown proximity.
        silent.updateRssi(0);
        assertEquals(-1.0, silent.getAccuracy(), 0);
        assertEquals(RECOProximity.RECOProximityUnknown, silent.getProximity());

        // The UUID matches regardless of letter case, and region UUIDs may be given with or
        // without dashes.
        assertTrue(new RECOBeaconRegion(BEACON.toLowerCase(), "any").matches(b));
        assertTrue(new RECOBeaconRegion(HEX, 258, "major").matches(b));
        assertFalse(new RECOBeaconRegion(BEACON, 259, "major").matches(b));
        assertTrue(new RECOBeaconRegion(BEACON, 258, 3, "both").matches(b));
        assertFalse(new RECOBeaconRegion(BEACON, 258, 4, "both").matches(b));
        // A region built with a null UUID does not match this beacon, while a UUID shorter than 32
        // hex digits throws when the region is built.
        assertFalse(new RECOBeaconRegion(null, "default").matches(b));
        assertThrows(RuntimeException.class, () -> new RECOBeaconRegion("1234", "short"));
    }

    @Test
    public void failuresReachTheListeners() throws Exception {
        RECOBeaconRegion home = new RECOBeaconRegion(BEACON, "home");
        manager.bind(client);
        idle();
        // Null regions are reported to the listeners as RECO_NULL_REGION. stopMonitoring(null)
        // also reports it (the second monitoring entry below) but then throws.
        manager.startMonitoring(null);
        manager.startRanging(null);
        assertThrows(NullPointerException.class, () -> manager.stopMonitoring(null));
        // Asking about a region that is not monitored gives RECOBeaconRegionUnknown.
        manager.requestState(home);                   // not monitored
        manager.startMonitoring(home);
        idle();
        // From here until the grant, the missing permission shows up in the ranging, monitoring
        // and service-failure callbacks, in the order the final list fixes.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.startRanging(home);
        manager.requestState(home);
        fire(STOP);
        fire(START);                                  // the service cannot scan either

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.setRangingListener(null);
        // With no ranging listener, startRanging throws and reports RECO_NULL_RANGING_LISTENER. No
        // region is left recorded as ranged.
        assertThrows(NullPointerException.class, () -> manager.startRanging(home));
        assertTrue(manager.getRangedRegions().isEmpty());
        ReflectionHelpers.setStaticField(RecoBeaconManager.class, "instance", null);
        RecoBeaconManager unbound = RecoBeaconManager.getInstance(app);
        unbound.setRangingListener(client);
        // The service can no longer be bound. bind, startRanging and unbind on this fresh manager
        // are followed by the three RECO_MANAGER_NOT_BIND entries that close the list, and the
        // last two calls throw RemoteException.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RECOBeaconService.class));
        unbound.bind(client);
        assertThrows(RemoteException.class, () -> unbound.startRanging(home));
        assertTrue(unbound.getRangedRegions().isEmpty());
        assertThrows(RemoteException.class, unbound::unbind);
        assertEquals(Arrays.asList("connected", "monitoring RECO_NULL_REGION", "ranging RECO_NULL_REGION",
                "monitoring RECO_NULL_REGION", "RECOBeaconRegionUnknown home", "enter home",
                "ranging RECO_LOCATION_PERMISSION_NOT_GRANTED", "monitoring RECO_LOCATION_PERMISSION_NOT_GRANTED",
                "RECOBeaconRegionOutside home", "failed RECO_LOCATION_PERMISSION_NOT_GRANTED",
                "failed RECO_NULL_RANGING_LISTENER", "failed RECO_MANAGER_NOT_BIND", "failed RECO_MANAGER_NOT_BIND", "failed RECO_MANAGER_NOT_BIND"),
                client.calls);
    }

    @Test
    public void equalBeaconsAndRegionsAreOneHashKey() {
        RECOBeacon seen = BeaconUtils.parseBeacons(advert(BEACON, 1, 2, -59, false), false);
        RECOBeacon again = new RECOBeacon(HEX.toLowerCase(), 1, 2, -59, 0);
        again.updateRssi(-70);
        // A parsed beacon and one built by hand with a lowercase UUID and a different rssi count
        // as one set element, so equals and hashCode ignore both the rssi and the letter case.
        assertEquals(1, new HashSet<>(Arrays.asList(seen, again)).size());
        // Regions with the same UUID whose identifiers differ only in case also collapse to one
        // element.
        assertEquals(1, new HashSet<>(Arrays.asList(new RECOBeaconRegion(BEACON, "home"),
                new RECOBeaconRegion(BEACON, "HOME"))).size());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T copy(T in) {
        Parcel p = Parcel.obtain();
        // Writes the class name along with the data. Rewinding to position 0 lets readParcelable
        // rebuild the object through its CREATOR, found with this class loader.
        p.writeParcelable(in, 0);
        p.setDataPosition(0);
        T out = (T) p.readParcelable(RecoBeaconSdkTest.class.getClassLoader());
        // Returns the Parcel to the pool once the copy is read.
        p.recycle();
        return out;
    }

    @Test
    public void parcelRoundTrips() {
        RECOBeacon b = BeaconUtils.parseBeacons(advert(BEACON, 7, 9, -59, false), false);
        b.updateRssi(-80);
        RECOBeacon c = copy(b);
        assertEquals(b, c);
        // rssi, measured power, distance and proximity all survive the parcel round trip, and the
        // copy equals the original.
        assertEquals(-80, c.getRssi());
        assertEquals(-59, c.getMeasuredPower());
        assertEquals(b.getAccuracy(), c.getAccuracy(), 0);
        assertEquals(RECOProximity.RECOProximityFar, c.getProximity());

        RECOBeaconRegion r = new RECOBeaconRegion(BEACON, 7, "office");
        r.setNotifyOnExit(false);
        r.setTimeoutMillis(5000);
        RECOBeaconRegion s = copy(r);
        assertEquals(5000, s.getTimeoutMillis());
        assertEquals("office", s.getIdentifier());
        assertEquals(HEX, s.getProximityUuid());
        assertEquals(Integer.valueOf(7), s.getMajor());
        // A region built without a minor has getMinor null after the round trip. notifyOnEntry,
        // never set here, comes back true.
        assertNull(s.getMinor());
        assertTrue(s.isNotifyOnEntry());
        assertFalse(s.isNotifyOnExit());

        RegionStatus status = new RegionStatus();
        status.enterRegion(1L);
        // enterRegion puts the status in the Inside state, and that state survives parceling.
        assertEquals(RECOBeaconRegionState.RECOBeaconRegionInside, copy(status).getState());
        RegionStateData state = copy(new RegionStateData(r, status, Arrays.asList(b)));
        assertEquals(r, state.getRegion());
        assertEquals(RECOBeaconRegionState.RECOBeaconRegionInside, state.getState().getState());
        assertEquals(Arrays.asList(b), new ArrayList<>(state.getBeacons()));
        // Both beacons survive, even though b and c are equal, so the collection is not
        // de-duplicated.
        RegionRangeData range = copy(new RegionRangeData(r, Arrays.asList(b, c)));
        assertEquals(2, range.getBeacons().size());
        RegionTimeRecord time = copy(new RegionTimeRecord(r, 1000L, 10000L));
        assertEquals(r, time.getRegion());
        assertEquals(10000L, time.getEndTime());
        ServiceSettings settings = copy(new ServiceSettings(true, false, 2));
        assertTrue(settings.isUseBackground());
        assertFalse(settings.isUseForeground());
        assertEquals(2, settings.getRangingMode());
        // The enum itself is Parcelable, and its copy equals the original constant.
        assertEquals(RECOProximity.RECOProximityNear, copy(RECOProximity.RECOProximityNear));
    }
}
