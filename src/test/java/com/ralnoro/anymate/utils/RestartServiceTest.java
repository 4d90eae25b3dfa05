/*
 * These tests send the app's beacon broadcasts and check which service starts or stops. Every
 * start action, and boot completion, starts BeaconService only while the "beacon" preference is
 * on. A package update also needs a saved server address. The stop action stops the service.
 * Separately, BeaconStartService starts BeaconService and then stops itself.
 */
package com.ralnoro.anymate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** RestartService starts and stops BeaconService; BeaconStartService starts it. */
@RunWith(RobolectricTestRunner.class)
public class RestartServiceTest {
    private final Singleton app = (Singleton) RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);

    /**
     * Sends the broadcast and idles the main looper so the receiver runs. It then takes the next
     * started service from the queue, or null if none, so each call sees only the starts caused by
     * its own broadcast.
     */
    private Intent started(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getNextStartedService();
    }

    @Test
    public void startsAndStopsBeaconServiceWhileBeaconUseIsOn() {
        // While the "beacon" preference is off, even the start action starts nothing.
        assertNull(started(new Intent("ACTION.START.ANYMATE.BEACONSERVICE")));
        app.putPreferenceBoolean("beacon", true);
        for (String action : new String[] {"ACTION.START.ANYMATE.BEACONSERVICE",
                "ACTION.RESTART.ANYMATE.BEACONSERVICE", Intent.ACTION_BOOT_COMPLETED}) {
            assertEquals(action, BeaconService.class.getName(), started(new Intent(action)).getComponent().getClassName());
        }
        Intent update = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);   // as sent after an update: no data
        assertNull(started(update));                  // no server saved yet
        app.putPreferenceString("url", "http://127.0.0.1");
        assertEquals(BeaconService.class.getName(), started(update).getComponent().getClassName());

        // The stop action starts nothing; instead it records one stopped BeaconService.
        assertNull(started(new Intent("ACTION.STOP.ANYMATE.BEACONSERVICE")));
        assertEquals(BeaconService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());

        // Runs a single start command with no flags and a start id of 1.
        BeaconStartService starter = Robolectric.buildService(BeaconStartService.class).create().startCommand(0, 1).get();
        assertEquals(BeaconService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(starter).isStoppedBySelf());
        // The service must both stop itself and end its foreground state.
        assertTrue(shadowOf(starter).isForegroundStopped());
    }
}
