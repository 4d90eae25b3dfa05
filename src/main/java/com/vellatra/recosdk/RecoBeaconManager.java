package com.vellatra.recosdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class RecoBeaconManager {
    static final long DEFAULT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);
    static final long DEFAULT_PERIOD_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static RecoBeaconManager instance = null;
    protected RangingListener rangingListener;
    protected MonitoringListener monitoringListener;
    protected ServiceConnectListener serviceConnectListener;

    Messenger serviceMessenger = null;
    Messenger replyMessenger = null;
    private long interval, period;

    private CopyOnWriteArrayList<RECOBeaconRegion> monitoredRegions;
    private CopyOnWriteArrayList<RECOBeaconRegion> rangedRegions;

    private int bindCount;
    private boolean backgroundMode = false;
    private boolean allowBackgroundRanging = true;
    private boolean allowBackgroundMonitoring = true;
    private Context context;

    private ServiceConnection serviceConnection = new ManagerServiceConnection(this);

    protected RecoBeaconManager(Context context) {
        this.context = context;
        this.interval = DEFAULT_INTERVAL_MILLIS;
        this.period = DEFAULT_PERIOD_MILLIS;

        this.monitoredRegions = new CopyOnWriteArrayList<>();
        this.rangedRegions = new CopyOnWriteArrayList<>();
        this.bindCount = 0;
    }

    /**
     * make sure if you can send the message to the RecoBeaconService
     *
     * @param isMonitoring
     * @throws RemoteException
     * @throws NullPointerException
     */
    private void checkCanRequest(boolean isMonitoring) throws RemoteException, NullPointerException{
        if (!isBound()){
            if (serviceConnectListener != null){
                serviceConnectListener.onServiceFailed(ErrorType.RECO_MANAGER_NOT_BIND);
            }
            throw new RemoteException("RECOBeaconManager is not bound to RECOBeaconService. Call RECOBeaconManager.bind(RECOServiceConnectListener) first.");
        }
        if (isMonitoring){
            if (monitoringListener == null){
                if (serviceConnectListener != null){
                    serviceConnectListener.onServiceFailed(ErrorType.RECO_NULL_MONITORING_LISTENER);
                }
                throw new NullPointerException("MonitoringListener is null. Call setMonitoringListener first.");
            }
        }
        else{
            if (rangingListener == null){
                if (serviceConnectListener != null){
                    serviceConnectListener.onServiceFailed(ErrorType.RECO_NULL_RANGING_LISTENER);
                }
                throw new NullPointerException("RangingListener is null. Call setRangingListener first.");
            }
        }
    }

    /**
     *
     *  @return whether the device has the 'bluetooth_le' system feature.
     */
    private boolean hasBluetoothLE(){
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            return false;
        }
        return true;
    }

    /**
     *
     *  @return The Bluetooth hardware is valid and powered on.
     *
     *  This method checks if the Bluetooth adapter is valid and powered on.
     *  Platform versions earlier than API 18(JELLY_BEAN_MR2) always report false.
     */
    private boolean isBluetoothEnabled(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        // Test if the Bluetooth adapter is valid and enabled
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(manager == null){
            return false;
        }
        BluetoothAdapter btAdapter = null;
        try{
            btAdapter = manager.getAdapter();
        } catch (IllegalArgumentException e){
            // do nothing
        }
        if(btAdapter == null){
            return false;
        }
        return btAdapter.isEnabled();
    }

    private long getInterval(){ return interval; }

    private long getPeriod(){ return period; }

    final void sendConfiguration(){
        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 11,
                new ServiceSettings(allowBackgroundRanging, allowBackgroundMonitoring, bindCount));
    }

    /**
     * initialize the instance of the RecoBeaconManager
     */
    public static RecoBeaconManager getInstance(Context context) {
        return getInstance(context, true, true);
    }

    /**
     * This method is deprecated to initialize the instance of the RecoBeaconManager
     * Use getInstance(Context context, boolean backgroundMonitoringValue, boolean backgroundRangingValue)
     */
    @Deprecated
    public static RecoBeaconManager getInstance(Context context, boolean backgroundRangingValue) {
        return getInstance(context, true, backgroundRangingValue);
    }

    /**
     * initialize the instance of RecoBeaconManager.
     * the scanning for detecting RECO beacons can be allowed in the background mode according to
     * the backgroundRangingValue, the ranging can be continuous in the background.
     *
     * @param context
     * @param backgroundMonitoringValue background monitoring of the RecoBeaconManager enabled/disabled
     * @param backgroundRangingValue background ranging of the RecoBeaconManager enabled/disabled
     * @return RecoBeaconManager instance
     */
    public static RecoBeaconManager getInstance(Context context, boolean backgroundMonitoringValue, boolean backgroundRangingValue){
        if(instance == null) {
            synchronized (RecoBeaconManager.class) {
                if(instance == null) {
                    instance = new RecoBeaconManager(context);
                }
            }
        }
        // Update the configuration values sent to RECOBeaconService
        instance.context = context.getApplicationContext();
        instance.allowBackgroundMonitoring = backgroundMonitoringValue;
        instance.allowBackgroundRanging = backgroundRangingValue;
        return instance;
    }


    public void startRanging(RECOBeaconRegion region) throws RemoteException {
        checkCanRequest(false);
        if(!BeaconUtils.hasLocationPermission(context)){
            rangingListener.onRangingFailed(region, ErrorType.RECO_LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }
        if (region == null){
            rangingListener.onRangingFailed(region, ErrorType.RECO_NULL_REGION);
            return;
        }
        rangedRegions.remove(region);
        rangedRegions.add(region);
        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 6,
                new RegionTimeRecord(region, getInterval(), getPeriod()));
    }

    public void stopRanging(RECOBeaconRegion region) throws RemoteException, NullPointerException{
        checkCanRequest(false);
        if (region == null){
            rangingListener.onRangingFailed(region, ErrorType.RECO_NULL_REGION);
            throw new NullPointerException ("Cannot stop ranging null RECOBeaconRegion.");
        }
        if(!rangedRegions.remove(region)) { return; }
        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 7,
                new RegionTimeRecord(region, getInterval(), getPeriod()));
    }

    /**
     *  Releases one bind; after the last one, stops all monitoring and ranging and unbinds from RECOBeaconService.
     */
    public void unbind() throws RemoteException {
        if (!isBound()){
            if (this.serviceConnectListener != null){
                this.serviceConnectListener.onServiceFailed(ErrorType.RECO_MANAGER_NOT_BIND);
            }
            throw new RemoteException("RECOBeaconManager is not bound to RECOBeaconService. Call RECOBeaconManager.bind(RECOServiceConnectListener) first.");
        }
        this.bindCount--;
        if(this.bindCount > 0) { return; }
        for(RECOBeaconRegion region: this.monitoredRegions) {
            stopMonitoring(region);
        }
        this.monitoringListener = null;
        for(RECOBeaconRegion region: this.rangedRegions) {
            stopRanging(region);
        }
        this.rangingListener = null;
        context.unbindService(serviceConnection);
        serviceMessenger = null;
        replyMessenger = null;
        this.backgroundMode = false;
        this.allowBackgroundRanging = true;
        this.allowBackgroundMonitoring = true;
    }

    /**
     * To retrieve the RecoBeaconManager SDK version
     *
     * @return	SDK version
     */
    public String getSdkVersion(){
        return "1.1.4";
    }

    /**
     * Bind RecoBeaconManager to RECOBeaconService.
     *
     * @param notifier listener that is told about the service connection and its failures.
     */
    public void bind(ServiceConnectListener notifier){
        bindCount++;
        this.serviceConnectListener = notifier;
        if (isBound()) {
            // already bound: resend the configuration
            sendConfiguration();
            return;
        }
        // only the first request binds to the service
        if (bindCount == 1){
            Intent intent = new Intent(context, RECOBeaconService.class);
            boolean status = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!status) {
                bindCount--;
                serviceConnectListener.onServiceFailed(ErrorType.RECO_MANAGER_NOT_BIND);
            }
        }
    }

    /**
     * Get All Beacon Regions that this RecoBeaconManager instance has requested to be monitored.
     *
     * @return Beacon Regions (a copy)
     */
    public ArrayList<RECOBeaconRegion> getMonitoredRegions() {
        return new ArrayList<>(monitoredRegions);
    }

    /**
     * Get All Beacon Regions that this RecoBeaconManager instance has requested to be ranged.
     *
     * @return Beacon Regions (a copy)
     */
    public ArrayList<RECOBeaconRegion> getRangedRegions() {
        return new ArrayList<>(rangedRegions);
    }

    /**
     * @return
     *         <ul>
     *         <li>true if the location permission is granted</li>
     *         <li>false if the location permission is not granted</li>
     *         </ul>
     */
    public boolean hasLocationPermission(){
        return BeaconUtils.hasLocationPermission(context);
    }
    /**
     * @return
     *         <ul>
     *         <li>true if {@link RecoBeaconManager} is bound to {@link RECOBeaconService}</li>
     *         <li>false if {@link RecoBeaconManager} has not bound to
     *             {@link RECOBeaconService} yet</li>
     *         </ul>
     */
    public boolean isBound(){
        return serviceMessenger != null;
    }

    /**
     * @return
     *         <ul>
     *         <li>true if BLE is available and Bluetooth is enabled</li>
     *         <li>false if BLE is not available or Bluetooth is not enabled</li>
     *         </ul>
     */
    public boolean isAvailable(){
        return hasBluetoothLE() && isBluetoothEnabled();
    }

    /**
     * @return
     *         <ul>
     *         <li>true if BLE is available and Bluetooth is enabled</li>
     *         <li>false if BLE is not available or Bluetooth is not enabled</li>
     *         </ul>
     */
    public boolean isSupported(){
        return hasBluetoothLE() && isBluetoothEnabled();
    }

    public void requestState(RECOBeaconRegion region) throws RemoteException, NullPointerException {
        checkCanRequest(true);
        if(!BeaconUtils.hasLocationPermission(context)){
            monitoringListener.onMonitoringFailed(region, ErrorType.RECO_LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }
        if (region == null){
            monitoringListener.onMonitoringFailed(region, ErrorType.RECO_NULL_REGION);
            return;
        }
        if(!monitoredRegions.contains(region)) {
            monitoringListener.onDetermineState(RECOBeaconRegionState.RECOBeaconRegionUnknown, region);
            return;
        }

        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 9,
                new RegionTimeRecord(region, getInterval(), getPeriod()));

    }

    public void setBackgroundMode(boolean backgroundMode) {
        if(this.backgroundMode == backgroundMode) {
            return;
        }
        this.backgroundMode = backgroundMode;
        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 10, backgroundMode);
    }

    /**
     * Set the scan interval in milliseconds.
     */
    public void setInterval(long millis) {
        interval = millis;
    }

    /**
     * Set the scan period in milliseconds.
     */
    public void setPeriod(long millis) {
        period = millis;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void startMonitoring(RECOBeaconRegion region) throws RemoteException {
        checkCanRequest(true);
        if(!BeaconUtils.hasLocationPermission(context)){
            monitoringListener.onMonitoringFailed(region, ErrorType.RECO_LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }
        if (region == null){
            monitoringListener.onMonitoringFailed(region, ErrorType.RECO_NULL_REGION);
            return;
        }
        monitoredRegions.remove(region);
        monitoredRegions.add(region);
        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 1,
                new RegionTimeRecord(region, getInterval(), getPeriod()));
    }

    public void stopMonitoring(RECOBeaconRegion region) throws RemoteException, NullPointerException {
        checkCanRequest(true);
        if (region == null){
            monitoringListener.onMonitoringFailed(region, ErrorType.RECO_NULL_REGION);
            throw new NullPointerException("Cannot stop monitoring null RECOBeaconRegion.");
        }
        if(!monitoredRegions.remove(region)) { return; }
        BeaconUtils.sendMessage(serviceMessenger, replyMessenger, 2,
                new RegionTimeRecord(region, getInterval(), getPeriod()));
    }
}
