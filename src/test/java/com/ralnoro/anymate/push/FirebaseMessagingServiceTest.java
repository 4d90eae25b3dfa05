package com.ralnoro.anymate.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnoro.anymate.utils.BeaconService;
import com.ralnoro.anymate.utils.DeviceUtils;
import com.ralnoro.anymate.utils.RestartService;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.views.login.LoginActivity;
import com.ralnoro.anymate.views.webview.WebBrowserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {
    private static final String START = "ACTION.START.ANYMATE.BEACONSERVICE";
    private Singleton app;
    private FirebaseMessagingService service;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        app = (Singleton) RuntimeEnvironment.getApplication();
        app.putPreferenceString("RecentlyNormalNotificationChannelID", "chan7");
        service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("anymate@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        service.onMessageReceived(b.build());
    }

    private Notification child() {
        for (Notification n : nm.getAllNotifications())
            if (!n.isGroupSummary()) return n;
        return null;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    private void setTopActivity(Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void mailPushSetsBadgeKeepsUrlAndPostsNotification() {
        receive("badge", "3", "url", "http://127.0.0.1/m/notice", "msg", "[메일도착] 새 메일");

        List<Intent> badges = broadcasts("android.intent.action.BADGE_COUNT_UPDATE");
        assertEquals(3, badges.get(0).getIntExtra("badge_count", -1));
        assertEquals(3, app.getSharedPreferences("Anymate", 0).getInt("lastBadgeCount", 0));
        assertEquals("http://127.0.0.1/m/notice", app.getPushUrl());
        assertTrue(app.getPreferenceBoolean("showPushURL", false));

        assertEquals(2, nm.size());
        Notification summary = nm.getNotification(130914);
        assertTrue(summary.isGroupSummary());
        assertEquals(DeviceUtils.CHANNEL_BEACON, summary.getChannelId());
        Notification n = child();
        assertEquals("chan7", n.getChannelId());
        assertEquals("[메일도착] 새 메일", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("mail", n.category);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("Anymate", 0).getString("FCM_ID", null));
    }

    @Test
    public void attendanceUsesFixedIdAndUnprefixedMessageKeepsPreviousType() {
        app.putPreferenceString("RecentlyNormalNotificationChannelID", ""); // no channel: androidx keeps the sound
        app.putPreferenceBoolean("push_vibrate", false);
        app.putPreferenceInt("push_sound_type", 1);
        receive("msg", "[근태관리] 출근 처리");
        receive("msg", "알림");
        Notification n = nm.getNotification(DeviceUtils.NOTIFICATION_ID_SECOND);
        assertEquals("알림", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("work", n.category);
        assertEquals(2, nm.size());
        assertNull(n.vibrate);
        assertEquals("android.resource://com.ralnoro.anymate/2131623936", n.sound.toString());

        receive("msg", "[메일도착] 메일");
        assertEquals(3, nm.size());
    }

    @Test
    public void badBadgeDropsMessageAndPushSelectOffShowsNothing() {
        receive("badge", "x", "msg", "[메일도착] 메일");
        assertEquals(0, nm.size());
        assertFalse(app.hasPreference("lastBadgeCount"));
        assertTrue(broadcasts("android.intent.action.BADGE_COUNT_UPDATE").isEmpty());

        app.putPreferenceBoolean("push_select", false);
        receive("msg", "[메일도착] 메일");
        assertEquals(0, nm.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenOffStartsPopupAndWebScreenGetsTheTap() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        setTopActivity(WebBrowserFragment.class);
        receive("url", "http://127.0.0.1/m/board", "msg", "[메일도착] 메일");

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PushMsg.class.getName(), popup.getComponent().getClassName());
        assertEquals("[메일도착] 메일", popup.getStringExtra("msg"));
        assertEquals("http://127.0.0.1/m/board", popup.getStringExtra("url"));
        assertTrue(popup.getStringExtra("date").matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        assertNotEquals(0, popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(WebBrowserFragment.class.getName(),
                shadowOf(child().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void screenOnWithWebScreenInFrontPassesUrl() {
        setTopActivity(WebBrowserFragment.class);
        receive("url", "http://127.0.0.1/m/board", "msg", "[메일도착] 메일");
        Intent tap = shadowOf(child().contentIntent).getSavedIntent();
        assertEquals(WebBrowserFragment.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1/m/board", tap.getStringExtra("push_msg_url"));
        assertNull(shadowOf(app).getNextStartedActivity());

        receive("url", "http://127.0.0.1/m/notice", "msg", "[메일도착] 메일 2"); // the tap opens the newer URL
        assertEquals("http://127.0.0.1/m/notice",
                shadowOf(child().contentIntent).getSavedIntent().getStringExtra("push_msg_url"));
    }

    @Test
    public void awakeRestartsBeaconServiceOrSchedulesMorningAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BeaconService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));

        receive("beacon", "AWAKE");
        assertTrue(broadcasts(START).isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(START, shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        shadowOf(am).setServices(Collections.emptyList());
        boolean beaconTime = app.isBeaconTime();
        receive("beacon", "AWAKE");
        List<Intent> starts = broadcasts(START);
        assertEquals(beaconTime ? 1 : 0, starts.size());
        if (beaconTime)
            assertEquals(RestartService.class.getName(), starts.get(0).getComponent().getClassName());
        assertEquals(!beaconTime, alarms.getNextScheduledAlarm() != null);
        assertEquals(0, nm.size());
    }
}
