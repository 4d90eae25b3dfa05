package com.vellatra.recosdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound service that runs BLE scans and reports ranging and monitoring results to the client as
 * Messenger messages. Timing is driven by AlarmManager broadcasts. Start and stop alarms cycle the
 * scan when the service is only monitoring, and a callback alarm repeats while any region is
 * ranged.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RECOBeaconService extends Service {

    BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    /**
     * The background timeout is armed only when this is 1 and useBackground is set.
     */
    private int rangingMode = 0;
    boolean backgroundMode = false;
    /**
     * Ranging callback interval. Each callback ages the buffers once, so with the TTL of 5 from
     * BeaconBuffer an unseen beacon is dropped after about six callbacks.
     */
    private final long callbackPeriodMillis = 1000;
    /**
     * Delay of the one-shot background timeout alarm scheduled in startRangingRegion.
     */
    private final long backgroundTimeoutMillis = 10000;
    private boolean backgroundTimeoutActive = false;
    private boolean useBackground = false;
    boolean foregroundMode = true;

    private final String actionStartScanning = "com.vellatra.recosdk.START_SCANNING";
    private final String actionStopScanning = "com.vellatra.recosdk.STOP_SCANNING";
    private final String actionCallRanging = "com.vellatra.recosdk.CALL_RANGING_LISTENER";
    private final String actionBackgroundTimeout = "com.vellatra.recosdk.BACKGROUND_RANGING_TIMEOUT";
    private final Intent startScanIntentTemplate = new Intent(actionStartScanning);
    private final Intent stopScanIntentTemplate = new Intent(actionStopScanning);
    private final Intent callRangingIntentTemplate = new Intent(actionCallRanging);
    private final Intent backgroundTimeoutIntentTemplate = new Intent(actionBackgroundTimeout);

    private AlarmManager alarmManager;
    /**
     * Incremented for each background timeout, so each timeout gets its own PendingIntent.
     */
    private int requestCode = 0;
    private PendingIntent startScanIntent;
    private PendingIntent stopScanIntent;
    private PendingIntent rangingCallIntent;
    private PendingIntent backgroundTimeoutIntent;

    private BroadcastReceiver startScanReceiver;
    private BroadcastReceiver stopScanReceiver;
    private BroadcastReceiver rangingCallReceiver;
    private BroadcastReceiver backgroundTimeoutReceiver;

    private long scanDuration;
    private long idleScanDuration;

    Messenger clientMessenger;
    private Messenger serviceMessenger = new Messenger(new ServiceMessageHandler(this, this));

    /**
     * A {@link ConcurrentHashMap} of {@link RECOBeaconRegion} keys and {@link RegionStatus}
     * values, where each key is a {@link RECOBeaconRegion} that has been registered for monitoring
     * and the corresponding value is the current status of this region.
     */
    private ConcurrentHashMap<RECOBeaconRegion, RegionStatus> regionStates = new ConcurrentHashMap<>();

    /**
     * A {@link ConcurrentHashMap} of {@link RECOBeaconRegion} keys and {@link BeaconBuffer} values,
     * where each key is a {@link RECOBeaconRegion} previously registered for ranging through
     * {@link RECOBeaconService#startRangingRegion(RECOBeaconRegion)} and the corresponding value
     * is a {@link BeaconBuffer} which stores beacons discovered for that region and
     * ages them for purging.  Ranging callbacks to the client will be initiated once
     * every {@link RECOBeaconService#callbackPeriodMillis} milliseconds.
     */
    ConcurrentHashMap<RECOBeaconRegion, BeaconBuffer> rangingRegions = new ConcurrentHashMap<>();

    /**
     * A {@link ConcurrentHashMap} of String keys and {@link RECOBeacon} values, where each key is a
     * string representation of a discovered beacon and each value is an instance of a
     * {@link RECOBeacon}.  This collection holds the set of beacons discovered during the current
     * scan cycle and is cleared when a scan is restarted or a scan cycle ends.
     */
    ConcurrentHashMap<String, RECOBeacon> beaconsByKey = new ConcurrentHashMap<>();
    /**
     * A single instance is kept because stopLeScan must be given the same callback that started
     * the scan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BeaconScanCallback(this);

    public RECOBeaconService() { super(); }

    private BroadcastReceiver createStartScanReceiver() {
        return new StartScanReceiver(this);
    }

    private BroadcastReceiver createCallRangingReceiver() {
        return new ScanResetReceiver(this);
    }

    private BroadcastReceiver createBackgroundTimeoutReceiver(final RECOBeaconRegion region, final int requestCode) {
        return new OneShotRegionReceiver(this, region, requestCode);
    }

    private BroadcastReceiver createStopScanReceiver() {
        return new StopScanReceiver(this);
    }

    /**
     * All three PendingIntents use request code 0 but have different actions, so they stay
     * distinct.
     */
    private void registerReceivers() {

        startScanReceiver = createStartScanReceiver();
        registerReceiver(startScanReceiver,
                new IntentFilter(actionStartScanning));
        startScanIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, startScanIntentTemplate, 0);

        stopScanReceiver = createStopScanReceiver();
        registerReceiver(stopScanReceiver,
                new IntentFilter(actionStopScanning));
        stopScanIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, stopScanIntentTemplate, 0);

        rangingCallReceiver = createCallRangingReceiver();
        registerReceiver(rangingCallReceiver,
                new IntentFilter(actionCallRanging));
        rangingCallIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, callRangingIntentTemplate, 0);
    }

    private void unregisterReceivers() {
        // Each alarm is cancelled before its receiver is unregistered.
        this.cancelAlarm(startScanIntent);
        unregisterReceiver(startScanReceiver);

        this.cancelAlarm(stopScanIntent);
        unregisterReceiver(stopScanReceiver);

        this.cancelAlarm(rangingCallIntent);
        unregisterReceiver(rangingCallReceiver);
    }

    /**
     * Puts the service into a mode to be a bound service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    /**
     * Obtains the Bluetooth adapter and alarm manager and registers the timer receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = getBluetoothAdapter();
        alarmManager = ((AlarmManager) getSystemService(ALARM_SERVICE));
        registerReceivers();
    }

    /**
     * Stops all ranging and monitoring and stops this service
     */
    @Override
    public void onDestroy() {
        // The maps are cleared first. The cycle end inside stopRangingScan then finds no monitored
        // regions, so it neither evaluates regions nor schedules another scan.
        regionStates.clear();
        rangingRegions.clear();
        stopRangingScan();
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    //==========================================================
    // Beacon scanning-related methods
    //==========================================================
    /**
     * Starts a LE scan if Bluetooth is enabled and location permission is granted,
     * otherwise reports the error to the client.
     */
    final void startScanning() {
        bluetoothAdapter = getBluetoothAdapter();
        // Code 13 is sent when location permission is missing. Code 14 is sent when there is no
        // adapter or the scan call throws.
        int errorCode = 13;
        if (bluetoothAdapter == null) {
            // no bluetooth adapter? no beacon service.
            BeaconUtils.sendMessage(clientMessenger, null, 14, null);
            return;
        }
        if (BeaconUtils.hasLocationPermission(getApplicationContext())) {
            boolean isEnabled = false;
            try {
                isEnabled = bluetoothAdapter.isEnabled();
            } catch (SecurityException e) {
                // location permission was already checked; treat as disabled
            }
            if (isEnabled) {
                try {
                    scanning = bluetoothAdapter.startLeScan(leScanCallback);
                } catch (IllegalArgumentException | NullPointerException | IllegalStateException | SecurityException e) {
                    scanning = false;
                    errorCode = 14;
                    BeaconUtils.sendMessage(clientMessenger, null, errorCode, null);
                }
            }
            else {
                // Bluetooth being off is not reported to the client. scanning stays false, so the
                // next startRangingRegion or startMonitoring tries again.
                scanning = false;
            }
        } else {
            // we do not have location permission
            BeaconUtils.sendMessage(clientMessenger, null, errorCode, null);
        }
    }

    /**
     * Stops a BLE scan and sets {@link RECOBeaconService#scanning} to false.
     */
    final void stopLeScan() {
        bluetoothAdapter = this.getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            BeaconUtils.sendMessage(clientMessenger, null, 14, null);
            return;
        }
        try {
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
        } catch (NullPointerException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            BeaconUtils.sendMessage(clientMessenger, null, 14, null);
        }
    }

    /**
     * Clears the discovered beacons and starts a scan; when only monitoring, schedules the scan stop.
     */
    final void restartScan() {
        // Beacons are cleared first so each cycle starts empty. When only monitoring, the scan
        // runs for scanDuration before the stop alarm. While ranging, the scan stays on.
        beaconsByKey.clear();
        this.startScanning();
        if (!hasRangingRegions() && hasMonitoredRegions()) {
            this.scheduleAlarm(stopScanIntent, scanDuration);
        }
    }

    /**
     * Stops the current BLE scan, evaluates monitored regions and, when only monitoring,
     * schedules the next scan.
     */
    final void stopScanAndCheck() {
        if (scanning) {
            this.stopLeScan();
        }
        // Entries are evaluated before exits, both using this cycle's beacons, and the beacons are
        // cleared only afterwards.
        if (hasMonitoredRegions()) {
            this.checkRegionEntries();
            this.checkRegionExits();
            beaconsByKey.clear();
        }
        // While ranging, no start alarm is scheduled, because ranging keeps the scan running.
        if (!hasRangingRegions() && hasMonitoredRegions()) {
            this.scheduleAlarm(startScanIntent, idleScanDuration);
        }
    }

    /**
     * Checks whether any {@link RECOBeaconRegion}s are being monitored by this service.
     * @return true if there are monitored regions, false otherwise.
     */
    final boolean hasMonitoredRegions() {
        return !regionStates.isEmpty();
    }

    /**
     * Checks whether any {@link RECOBeaconRegion}s are being ranged by this service.
     * @return true if there are ranged regions, false otherwise.
     */
    final boolean hasRangingRegions() {
        return !rangingRegions.isEmpty();
    }

    /**
     * Invoked every {@link RECOBeaconService#callbackPeriodMillis} milliseconds.  Sends the
     * beacons of each ranged region to the client, ages them and schedules the next callback.
     */
    final void notifyRangingBeacons() {
        for (Map.Entry<RECOBeaconRegion, BeaconBuffer> e : rangingRegions.entrySet()) {
            // Message 8 carries the region's beacons sorted by RSSI. The buffer is aged after
            // sending, so a beacon is still reported in the callback before it is dropped.
            RegionRangeData rangingData = new RegionRangeData(e.getKey(), e.getValue().getBeacons());
            BeaconUtils.sendMessage(clientMessenger, null, 8, rangingData);
            e.setValue(e.getValue().ageBeacons());
        }

        // The callback reschedules itself, and the chain stops only when stopRangingRegion cancels
        // this alarm.
        scheduleAlarm(rangingCallIntent, callbackPeriodMillis);
    }

    /**
     * Invoked when a scan cycle completes.
     * Checks for currently monitored regions and notifies them if a beacon from the region
     * has been discovered during the last scan cycle.
     */
    final void checkRegionEntries() {
        // A region is entered only when at least one beacon from this cycle matches it. The enter
        // message is sent only on a state change, so staying inside is not reported again.
        synchronized (regionStates) {
            for (Map.Entry<RECOBeaconRegion, RegionStatus> e: regionStates.entrySet()) {
                RECOBeaconRegion region = e.getKey();
                ArrayList<RECOBeacon> containedBeacons = filterBeacons(region, beaconsByKey.values());
                if (!containedBeacons.isEmpty()) {
                    long now = new Date().getTime();
                    RegionStatus regionState = e.getValue();
                    regionState.enterRegion(now);
                    if (regionState.isStateChanged()) {
                        this.notifyRegionEnter(new RegionStateData(region, regionState, containedBeacons));
                    }
                }
            }
        }
    }

    /**
     * Checks all currently monitored regions to see if they have timed out.
     * Notifies any regions that have been exited and updates region states in
     * {@link RECOBeaconService#regionStates}.
     */
    final void checkRegionExits() {
        // A region moves to Outside when its timeout has expired or its state is still Unknown, so
        // a region not seen in its first cycle reports Outside. Exit messages go out only on a
        // state change.
        long now = new Date().getTime();
        for (Map.Entry<RECOBeaconRegion, RegionStatus> e: regionStates.entrySet()) {
            RECOBeaconRegion region = e.getKey();
            RegionStatus regionState = e.getValue();
            RECOBeaconRegionState state = regionState.getState();
            if (regionState.isExpired(now, region.getTimeoutMillis()) ||
                    state == RECOBeaconRegionState.RECOBeaconRegionUnknown) {
                regionState.setState(RECOBeaconRegionState.RECOBeaconRegionOutside);
                e.setValue(regionState);
                if (regionState.isStateChanged()) {
                    this.notifyRegionExit(new RegionStateData(region, regionState, null));
                }
            }
        }
    }

    final void setBackgroundMode(boolean isBackgroundMode) {
        this.backgroundMode = isBackgroundMode;
    }

    //================================================================
    // Ranging-related methods
    //================================================================

    /**
     * Start ranging a {@link RECOBeaconRegion}.  Beacons matching the region are sent to the
     * client at regular intervals.
     *
     * @param region The {@link RECOBeaconRegion} you wish to range
     */
    final void startRangingRegion(RECOBeaconRegion region) {
        // Region equality is by identifier, and put would keep the old key. Removing first makes
        // re-ranging replace both the key and the buffer with a new, empty one.
        rangingRegions.remove(region);
        rangingRegions.put(region, new BeaconBuffer());

        // A size of 1 right after the put means this is the first ranged region, so the callback
        // chain must be started. Later regions join the running chain.
        boolean rangingJobNotYetInitiated = (rangingRegions.size() == 1);
        if (rangingJobNotYetInitiated) {
            this.scheduleAlarm(rangingCallIntent, callbackPeriodMillis);
            if (hasMonitoredRegions()) {
                // With monitoring active, the pending scan stop is cancelled so the scan keeps
                // running for ranging.
                this.cancelAlarm(stopScanIntent);
                if (useBackground && rangingMode == 1) {
                    backgroundTimeoutReceiver = createBackgroundTimeoutReceiver(region, requestCode);
                    registerReceiver(backgroundTimeoutReceiver,
                            new IntentFilter(actionBackgroundTimeout));
                    backgroundTimeoutIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            requestCode, backgroundTimeoutIntentTemplate, 0);
                    scheduleAlarm(backgroundTimeoutIntent, backgroundTimeoutMillis);
                    backgroundTimeoutActive = true;
                    // A fresh request code per timeout gives each alarm its own PendingIntent.
                    // handleBackgroundTimeout rebuilds that PendingIntent from the same code to
                    // cancel it.
                    requestCode++;
                }
            }
        }

        if (!scanning) {
            this.restartScan();
        }

    }

    /**
     * Stop ranging a {@link RECOBeaconRegion}.
     *
     * @param region The {@link RECOBeaconRegion} you wish to stop ranging
     */
    final void stopRangingRegion(RECOBeaconRegion region) {
        rangingRegions.remove(region);

        // When the last ranged region is removed, the callback chain stops and the scan cycle
        // ends, so monitoring goes back to its own start and stop alarms.
        if (!this.hasRangingRegions()) {
            this.cancelAlarm(rangingCallIntent);
            if (hasMonitoredRegions() && backgroundTimeoutActive) {
                this.cancelAlarm(backgroundTimeoutIntent);
                backgroundTimeoutActive = false;
            }
            this.stopScanAndCheck();
        }

        if (!this.hasMonitoredRegions() && !this.hasRangingRegions()) {
            stopRangingScan();
        }
    }

    //============================================================
    // Monitoring-related methods
    //============================================================

    /**
     * Starts monitoring a {@link RECOBeaconRegion}.  Entering and leaving the region is
     * reported to the client.
     *
     * @param region The {@link RECOBeaconRegion} you wish to monitor
     */
    final void startMonitoring(RECOBeaconRegion region) {
        // Remove then put resets a region with the same identifier to a fresh RegionStatus.
        // Message 4 confirms the start to the client.
        regionStates.remove(region);
        regionStates.put(region, new RegionStatus());
        BeaconUtils.sendMessage(clientMessenger, null, 4, region);
        if (!scanning) {
            this.restartScan();
        }
    }

    /**
     * Stops monitoring a {@link RECOBeaconRegion}.
     *
     * @param region The {@link RECOBeaconRegion} you wish to stop monitoring
     */
    final void stopMonitoring(RECOBeaconRegion region) {
        regionStates.remove(region);
        if (!this.hasMonitoredRegions()) {
            // With no monitored regions left, the scan cycle alarms are no longer needed.
            this.cancelAlarm(startScanIntent);
            this.cancelAlarm(stopScanIntent);
        }

        if (!this.hasMonitoredRegions() && !this.hasRangingRegions()) {
            stopRangingScan();
        }
    }

    /**
     * Sets the delay after which the scan is stopped.
     * @param forScanDuration - the number of milliseconds during which scanning is active.
     * @param idleDuration - the number of milliseconds until the next scan.
     */
    final void setScanDurations(long forScanDuration, long idleDuration) {
    	this.scanDuration = forScanDuration;
    	this.idleScanDuration = idleDuration;
    }

    /**
     * A convenience wrapper around BluetoothAdapter.
     *
     * @return A BluetoothAdapter instance.  null if device does not support Bluetooth.
     */
    final BluetoothAdapter getBluetoothAdapter() {
        // The adapter is cached after the first successful lookup. A null result is looked up
        // again on the next call.
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                bluetoothAdapter = null;
            }
            else {
                try {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                } catch (IllegalArgumentException e) {
                    bluetoothAdapter = null;
                }
            }
        }
        return bluetoothAdapter;
    }

    /**
     * Sends the region state to the client and, if the region asks for it, the entry notification.
     *
     * @param regionData container for the region, its current state and the beacons seen in it
     */
    private void notifyRegionEnter(RegionStateData regionData) {
        // Message 5 (the state) is always sent. Message 3 is sent only when the region asks for it
        // and the previous state was not Unknown, so the first determination after monitoring
        // starts sends no entry message.
        BeaconUtils.sendMessage(clientMessenger, null, 5, regionData);
        if (regionData.getRegion().isNotifyOnEntry()) {
            RECOBeaconRegionState previousState = regionData.getState().getPreviousState();
            if (previousState != RECOBeaconRegionState.RECOBeaconRegionUnknown) {
                BeaconUtils.sendMessage(clientMessenger, null, 3, regionData);
            }
        }
    }

    private void notifyRegionExit(RegionStateData regionData) {
        BeaconUtils.sendMessage(clientMessenger, null, 5, regionData);
        if (regionData.getRegion().isNotifyOnExit()) {
            RECOBeaconRegionState previousState = regionData.getState().getPreviousState();
            // As on entry, the first determination after monitoring starts sends no exit message.
            if (previousState != RECOBeaconRegionState.RECOBeaconRegionUnknown) {
                BeaconUtils.sendMessage(clientMessenger, null, 3, regionData);
            }
        }
    }

    final void reportRegionState(RECOBeaconRegion region) {
        // A region that is not monitored is ignored and gets no reply.
        if (!regionStates.containsKey(region)) {
            return;
        }
        RegionStatus rState = regionStates.get(region);
        RegionStateData rsData = new RegionStateData(region, rState, rState.getSortedBeacons());
        BeaconUtils.sendMessage(clientMessenger, null, 5, rsData);
    }

    /**
     * Returns {@link ArrayList} of {@link RECOBeacon} instances restricted to/limited by
     * the specified {@link RECOBeaconRegion}.
     *
     * @param region bounding region for filtering the set of beacons
     * @param allBeacons the current set of ranged/tracked beacons
     * @return filtered set of beacons
     */
    private ArrayList<RECOBeacon> filterBeacons(RECOBeaconRegion region, Collection<RECOBeacon>
            allBeacons) {
        ArrayList<RECOBeacon> containedBeacons = new ArrayList<RECOBeacon>();
        for (RECOBeacon b: allBeacons) {
            if (region.matches(b)) {
                containedBeacons.add(b);
            }
        }
        return containedBeacons;
    }

    final void setRangingOptions(boolean backgroundRanging, boolean foregroundRanging, int rangingMode) {
        this.useBackground = backgroundRanging;
        this.foregroundMode = foregroundRanging;
        this.rangingMode = rangingMode;
        ServiceSettings settings = new ServiceSettings(this.useBackground, this.foregroundMode, this.rangingMode);
        // The settings are echoed back to the client as message 12.
        BeaconUtils.sendMessage(clientMessenger, null, 12, settings);
    }

    final void handleBackgroundTimeout(RECOBeaconRegion region, int requestCode) {
        // cancel the background ranging timeout alarm
        this.backgroundTimeoutActive = false;
        // The PendingIntent is rebuilt with the same action and request code so it matches the
        // scheduled one. Both the PendingIntent and its alarm are then cancelled.
        PendingIntent timeoutIntent = PendingIntent.getBroadcast(getApplicationContext(),
                requestCode, backgroundTimeoutIntentTemplate, 0);
        timeoutIntent.cancel();
        this.cancelAlarm(timeoutIntent);

        // stop all ranging
        for (RECOBeaconRegion tempRegion: rangingRegions.keySet()) {
            // Removing entries while iterating keySet is allowed, because ConcurrentHashMap
            // iterators are weakly consistent.
            this.stopRangingRegion(tempRegion);
        }
    }

    private void stopRangingScan() {
        // The cycle is ended only if a scan is running, but the beacons are cleared in either
        // case.
        if (scanning) {
            this.stopScanAndCheck();
        }
        beaconsByKey.clear();
    }

    private void cancelAlarm(PendingIntent alarmIntent) {
        alarmManager.cancel(alarmIntent);
    }

    private void scheduleAlarm(PendingIntent alarmIntent, long delayMillis) {
        // Delays are relative to elapsedRealtime with WAKEUP, so they count through sleep and wake
        // the device. From KitKat on, set may be batched, so setExact is used to keep the
        // intervals.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
        }
        else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
        }
    }
}
