package com.ralnoro.anymate.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.views.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushMsgTest {
    private Singleton app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = (Singleton) RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(5, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.star_on).build());
    }

    private PushMsg open(String url) {
        Intent i = new Intent(app, PushMsg.class).putExtra("date", "2024.05.02 09:10").putExtra("msg", "[메일도착] 메일");
        if (url != null) i.putExtra("url", url);
        return Robolectric.buildActivity(PushMsg.class, i).setup().get();
    }

    @Test
    public void showsMessageAndConfirmBringsAppForward() {
        app.putPreferenceString("comp_name", "Ralnoro");
        PushMsg popup = open("http://127.0.0.1/m/board");
        assertEquals("Anymate - Ralnoro", popup.push_comp_name.getText().toString());
        assertEquals("2024.05.02 09:10", popup.push_msg_date.getText().toString());
        assertEquals("[메일도착] 메일", popup.push_msg_text.getText().toString());

        popup.confirm.performClick();
        assertEquals(0, shadowOf(nm).size());
        assertTrue(app.getPreferenceBoolean("showPushURL", false));
        assertTrue(app.getReadyFlag());
        assertEquals("http://127.0.0.1/m/board", app.getPushUrl());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void cancelBackAndTimeoutCloseThePopup() {
        PushMsg popup = open("http://127.0.0.1/m/board");
        popup.cancel.performClick();
        assertEquals(0, shadowOf(nm).size());
        assertEquals("", app.getPushUrl());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        popup = open("http://127.0.0.1/m/board");
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", app.getPushUrl());
        assertTrue(popup.isFinishing());

        popup = open(null);
        assertEquals("", app.getPushUrl());
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(popup.isFinishing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(popup.isFinishing());
    }
}
