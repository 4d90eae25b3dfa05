/*
 * Gets a single location fix through Google Play services' fused location API and reports it as a
 * JSON string to a ResultListener. The constructor checks which providers are on, seeds a FAILED
 * result with 0.0 coordinates and builds the API client. startLocationUpdates connects only if GPS
 * or network location is enabled, and onConnected then requests high-accuracy updates. The first
 * onLocationChanged stores the coordinates as SUCCEED, dismisses the optional progress dialog,
 * notifies the listener and tears the client down. Cancelling the dialog instead reports whatever
 * the result holds at that moment.
 */
package com.ralnoro.anymate.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.ralnoro.anymate.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

public class GpsLocator implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Snapshots taken once in setupLocationClient; later changes to the location settings are not
     * seen unless setup runs again.
     */
    boolean gpsEnabled            = false;  // GPS 정보
    boolean networkEnabled        = false;  // 네트워크 정보

    private static final int requestCode = 111;
    private final Activity activity;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;

    ProgressDialog progressDialog = null;

    /**
     * Stay 0.0 until the first fix, so a FAILED result reports "0.0" for both coordinates.
     */
    double latitude     = 0.0;
    double longitude     = 0.0;

    String tag            = null;

    /**
     * Holds the JSON that both the dialog cancel path and onLocationChanged send to the listener.
     */
    JSONObject result     = null;

    public static String gpsKey = "WEBVIEW_GPS";
    public static String locationKey = "LOCATION";

    public ResultListener listener;

    Singleton app;

    public GpsLocator(Activity currentActivity, String strTag) {                // Constructor
        this.activity       = currentActivity;
        this.app            = (Singleton) currentActivity.getApplication();
        this.tag            = strTag;
        setupLocationClient();
    }

    /**
     * Removing updates requires a connected client, so that call is guarded, while disconnect runs
     * in any state.
     */
    public void stopLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }

        apiClient.disconnect();
    }

    public boolean isGpsEnabled(){
        return gpsEnabled;
    }

    /**
     * Called by the constructor; running it again resets RESULT to FAILED while keeping the last
     * coordinates, and replaces the API client.
     */
    public void setupLocationClient() {
        try {
            LocationManager locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);

            gpsEnabled      = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  // GPS 정보 가져오기
            networkEnabled  = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);  // 네트워크정보 가져오기

            result = new JSONObject();

            try {
                result.put("RESULT", "FAILED");
                result.put("LATITUDE", Double.toString(latitude));
                result.put("LONGITUDE", Double.toString(longitude));
            } catch (Exception sErr) {
            }

            apiClient = new GoogleApiClient.Builder(this.activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

        } catch (Exception sErr) {
        }
    }

    /**
     * Optional; the dialog can be cancelled with the back key but not by touching outside it.
     */
    public void showProgressDialog() {
            // 별도의 프로그래스 바를 실행해 준다.
            try {
                progressDialog = new ProgressDialog(this.activity);
                progressDialog.setTitle(this.activity.getResources().getString(R.string.main_menu_webview7));
                progressDialog.setMessage(this.activity.getResources().getString(R.string.main_menu_webview8));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dialogInterface.dismiss();
                            // Cancelling sends the current result, normally the FAILED seed, and
                            // then stops updates, so no later fix reaches the listener.
                            listener.onResult(result.toString());
                        } catch (Exception sErr) {
                        }

                        stopLocationUpdates();
                    }
                });

                progressDialog.show();
            } catch (Exception sErr) {
            }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void startLocationUpdates() {
        try {
            // If both providers were off at setup, nothing connects and the listener hears back
            // only through a dialog cancel.
            if (this.gpsEnabled || this.networkEnabled) {
                locationRequest = new LocationRequest();
                // Intervals are in milliseconds; only the first update is used, since
                // onLocationChanged stops updates.
                locationRequest.setInterval(10000); // 10초 간격 업데이트
                locationRequest.setFastestInterval(5000); // 5초 톨러런스
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // The update request itself is issued in onConnected, after this asynchronous
                // connect completes.
                apiClient.connect();
            }
        } catch (Exception sErr) {
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        try {
            // Coordinates are stored as strings, e.g.
            // {"RESULT":"SUCCEED","LATITUDE":"1.5","LONGITUDE":"2.25"}.
            result.put("RESULT", "SUCCEED");
            result.put("LATITUDE", Double.toString(latitude));
            result.put("LONGITUDE", Double.toString(longitude));
        } catch (Exception sErr) {
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The listener must be assigned before a fix arrives, since it is called here without a
        // null check.
        listener.onResult(result.toString());

        // Stopping here makes each connect deliver at most one fix.
        stopLocationUpdates();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // Without location permission the SecurityException is swallowed, so no fix arrives
            // and the listener fires only if the dialog is cancelled.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch (SecurityException sErr) {
            // 위치 권한이 없는 경우 무시한다.
        }
    }

    public interface ResultListener {
        public void onResult(String result);
    }
}
