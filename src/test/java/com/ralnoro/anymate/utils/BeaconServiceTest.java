package com.ralnoro.anymate.utils;

import static com.ralnoro.anymate.views.login.LoginActivityTest.await;
import static com.vellatra.recosdk.RecoBeaconSdkTest.BEACON;
import static com.vellatra.recosdk.RecoBeaconSdkTest.START;
import static com.vellatra.recosdk.RecoBeaconSdkTest.STOP;
import static com.vellatra.recosdk.RecoBeaconSdkTest.advert;
import static com.vellatra.recosdk.RecoBeaconSdkTest.alarm;
import static com.vellatra.recosdk.RecoBeaconSdkTest.fire;
import static com.vellatra.recosdk.RecoBeaconSdkTest.scan;
import static com.vellatra.recosdk.RecoBeaconSdkTest.scanning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.vellatra.recosdk.RecoBeaconManager;
import com.vellatra.recosdk.RecoBeaconSdkTest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import portalstub.PortalServer;

/** Beacon attendance through BeaconService, the SDK and the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    private static final String START_ACTION = "ACTION.START.ANYMATE.BEACONSERVICE";
    private PortalServer server;
    private Singleton app;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();   // local noon: inside the beacon hours 06:00-18:00
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        server = PortalServer.start(0, new File("stubs/portal.properties"));
        server.data().setProperty("workdays", "MON,TUE,WED,THU,FRI,SAT,SUN");
        server.data().setProperty("holidays", "");
        server.data().setProperty("checkin_start", "2359");
        app = (Singleton) RuntimeEnvironment.getApplication();
        app.putPreferenceString("url", "http://127.0.0.1");
        app.putPreferenceString("port", String.valueOf(server.port()));
        app.putPreferenceString("dvcid", "device-001");
        app.putPreferenceBoolean("beacon", true);
        app.putPreferenceString("BEACON_UUID", BEACON);
        RecoBeaconSdkTest.radio();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private ServiceController<BeaconService> start() {
        return Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
    }

    private String title(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void passThroughTheBeacon() {
        fire(STOP);                                           // a scan cycle without the beacon
        fire(START);
        scan(advert(BEACON, 7, 9, -59, false), -60);
        fire(STOP);                                           // one with it
    }

    @Test
    public void workdayBeaconCheckIn() throws Exception {
        BeaconService service = start().get();
        assertEquals(at(1, 6), alarm(START_ACTION).triggerAtTime, 1000);
        assertEquals(at(0, 18), alarm("ACTION.STOP.ANYMATE.BEACONSERVICE").triggerAtTime, 1000);
        await(RecoBeaconSdkTest::scanning);                   // get_workday "Y": monitoring the UUID
        passThroughTheBeacon();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("[device-001|" + BEACON + "|7|9|100]", server.checkIns().toString());
        assertEquals("출근확인 되었습니다.", title(90000));
        assertNull(title(80000));                             // the entry notice is cleared on stop
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date()),
                app.getPreferenceString("checkDate", ""));
        assertFalse(RecoBeaconManager.getInstance(app).isBound());
        assertFalse(scanning());
    }

    @Test
    public void leavingIsNotifiedAndDestroyRestarts() throws Exception {
        // A saved UUID in lower case is never equal to the formatted scan: no check-in.
        app.putPreferenceString("BEACON_UUID", BEACON.toLowerCase());
        ServiceController<BeaconService> controller = start();
        await(RecoBeaconSdkTest::scanning);
        passThroughTheBeacon();
        assertEquals("사업장에 진입하였습니다.", title(80000));
        RecoBeaconManager.getInstance(app).getMonitoredRegions().get(0).setTimeoutMillis(1);
        Thread.sleep(20);
        fire(START);
        fire(STOP);                                           // not seen after the timeout
        assertEquals("사업장에서 벗어났습니다.", title(80000));
        assertTrue(server.checkIns().isEmpty());

        controller.destroy();                                 // a working day in beacon hours: restart
        assertFalse(scanning());
        shadowOf(app).clearStartedServices();
        fire("ACTION.RESTART.ANYMATE.BEACONSERVICE");
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dayOffOrNoUuidStopsWithTheMorningAlarm() throws Exception {
        server.data().setProperty("workdays", "");
        BeaconService service = start().get();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(app.getPreferenceBoolean("mWorkingDay", true));
        assertFalse(scanning());

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
        assertTrue(shadowOf(start().get()).isStoppedBySelf()); // the day off is kept: no new request
        assertEquals(at(1, 6), alarm(START_ACTION).triggerAtTime, 1000);

        app.putPreferenceString("workingDay", "");
        app.putPreferenceString("BEACON_UUID", "");
        alarms.cancel(alarm(START_ACTION).operation);
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertEquals(at(1, 6), alarm(START_ACTION).triggerAtTime, 1000);
        assertNull(alarm("ACTION.STOP.ANYMATE.BEACONSERVICE"));

        app.setAttachedContext(app);                          // the daily 06:00 alarm is found scheduled
        app.scheduleDailyAlarm();
        assertTrue(app.isAlarmScheduled(app, 1));
    }
}
