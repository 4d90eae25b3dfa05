/*
 * These tests check what NotificationActivity does when it is opened by a notification tap. It
 * cancels only the notification whose id came in the extra. It then starts LoginActivity, or it
 * does not, depending on the running-task list. In every case it finishes itself.
 */
package com.ralnoro.anymate.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralnoro.anymate.views.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Posts the given id and the next one, so the test can show that only the tapped id is
     * cancelled. The activity is only created, and the looper is idled so that any work posted
     * during creation runs.
     */
    private NotificationActivity tap(int id) {
        for (int n : new int[]{id, id + 1})
            nm.notify(n, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.star_on).build());
        Intent i = new Intent(app, NotificationActivity.class).putExtra(NotificationActivity.EXTRA_NOTIFICATION_ID, id);
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, i).create().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void tapCancelsItsNotificationAndLaunchesApp() {
        NotificationActivity a = tap(1111);
        assertNull(shadowOf(nm).getNotification(1111));
        assertNotNull(shadowOf(nm).getNotification(1112));
        // With no running task recorded, the app is opened fresh at LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void runningAppIsLeftInFrontWithoutRelaunch() {
        // This fake task has this app's LoginActivity on top, which the activity sees as the app
        // already running in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, LoginActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        NotificationActivity a = tap(1113);
        assertNull(shadowOf(nm).getNotification(1113));
        // No activity is started, because the app is already showing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(a.isFinishing());

        // The app runs in a task behind another app's: that task is moved to the front, not launched again.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other, task));
        // A new id is used so that the notifications posted by the previous call in this test
        // don't affect the result.
        a = tap(1115);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
