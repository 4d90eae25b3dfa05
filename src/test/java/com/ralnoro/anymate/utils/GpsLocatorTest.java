/*
 * These tests check GpsLocator against shadowed location providers. Building a locator must create
 * exactly one GoogleApiClient that uses the location API. Every outcome reaches the listener as a
 * JSON string carrying RESULT, LATITUDE and LONGITUDE. A location fix gives SUCCEED with its
 * coordinates and closes the progress dialog. Cancelling that dialog gives FAILED with zero
 * coordinates. Both locators in the test report into the same results list, so the indexes count
 * across the whole test.
 */
package com.ralnoro.anymate.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {
    /**
     * A fully set-up activity is used because the locator needs a real window to show its progress
     * dialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    private GoogleApiClient client;

    /**
     * Enables GPS and enables the network provider only if asked. It then compares the client set
     * before and after construction to find the one client the constructor built.
     */
    private GpsLocator locator(boolean network) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        Set<GoogleApiClient> before = new HashSet<>(GoogleApiClient.getAllClients());
        GpsLocator gps = new GpsLocator(activity, "tag");
        Set<GoogleApiClient> built = new HashSet<>(GoogleApiClient.getAllClients());
        built.removeAll(before);
        assertEquals(1, built.size());
        client = built.iterator().next();
        assertTrue(client.hasApi(LocationServices.API));
        // The listener appends each result string, so results.get(0) is the first outcome from any
        // locator.
        gps.listener = results::add;
        return gps;
    }

    @Test
    public void fixGivesSucceedWithCoordinates_cancelGivesFailed() throws Exception {
        // GPS alone is enabled: it connects; without Play services the connection fails (SERVICE_INVALID)
        // on a background thread, so onConnected never asks for updates.
        GpsLocator gps = locator(false);
        // networkEnabled mirrors the shadow setting made in locator(false).
        assertTrue(gps.isGpsEnabled() && !gps.networkEnabled);
        List<ConnectionResult> failures = new ArrayList<>();
        client.registerConnectionFailedListener(failures::add);
        gps.startLocationUpdates();
        // Polls up to 100 times at 50 ms each, about five seconds in all, and idles the main
        // looper each time so that the failure callback posted there can run.
        for (int i = 0; i < 100 && failures.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ConnectionResult.SERVICE_INVALID, failures.get(0).getErrorCode());
        // A failed connection alone sends nothing to the listener.
        assertTrue(results.isEmpty());

        // The host's part: a fix arrives while the progress dialog shows; the dialog closes with it.
        gps.showProgressDialog();
        ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        gps.onLocationChanged(fix);
        assertFalse(shown.isShowing());
        // The coordinates are returned as the decimal strings of the doubles: 37.5665 comes back
        // as "37.5665" and 126.978 as "126.978".
        JSONObject ok = new JSONObject(results.get(0));
        assertEquals("SUCCEED", ok.getString("RESULT"));
        assertEquals("37.5665", ok.getString("LATITUDE"));
        assertEquals("126.978", ok.getString("LONGITUDE"));

        // Cancelling the progress dialog before the client connected hands back FAILED (coordinates 0.0).
        GpsLocator waiting = locator(true);
        waiting.showProgressDialog();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // Idling runs the dialog's cancel handling, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Index 0 still holds the earlier SUCCEED result, and the cancel adds FAILED at index 1.
        assertEquals(2, results.size());
        // The exact string fixes both the key order and the 0.0 values reported when no fix has
        // arrived.
        assertEquals("{\"RESULT\":\"FAILED\",\"LATITUDE\":\"0.0\",\"LONGITUDE\":\"0.0\"}", results.get(1));
    }
}
