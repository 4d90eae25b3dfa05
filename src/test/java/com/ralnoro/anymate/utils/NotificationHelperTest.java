/*
 * These tests check NotificationHelper.showNotification. It posts under DeviceUtils.notificationId
 * with the given channel, texts and tap intent, and it uses the stored lastBadgeCount as the badge
 * number. The helper's notificationType and the push_* preferences choose the category, the icon,
 * the sound and the vibration. The preferences set in one step remain set for the steps after it.
 */
package com.ralnoro.anymate.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.ralnoro.anymate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Singleton app = (Singleton) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * assertSame later checks that this intent object itself becomes the content intent.
     */
    private final PendingIntent tap = PendingIntent.getActivity(app, 0, new Intent(app, NotificationActivity.class), PendingIntent.FLAG_IMMUTABLE);

    /**
     * Every call posts under the same id and reads that id back, so each call replaces the
     * previous notification.
     */
    private Notification show(NotificationHelper helper, String channel) {
        // The second argument becomes the notification text and the third becomes its title.
        helper.showNotification(channel, "일반", "출근 완료", tap);
        return nm.getNotification(DeviceUtils.notificationId);
    }

    @Test
    public void postsNotificationWithChannelTextsAndIntent() {
        // The stored badge count of 4 must show up as the notification's number.
        app.putPreferenceInt("lastBadgeCount", 4);
        Notification n = show(new NotificationHelper(app), "chan9");
        assertEquals("chan9", n.getChannelId());
        assertEquals("출근 완료", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("일반", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertSame(tap, n.contentIntent);
        assertEquals("mail", n.category);
        assertEquals(4, n.number);
        assertEquals(R.drawable.anymate, n.getSmallIcon().getResId());
    }

    // androidx clears sound and vibration of a notification with a channel from O on (the channel
    // rules there); without one they stay as the builder set them, as on devices before O.
    @Test
    public void typeAndPreferencesChangeCategoryIconSoundAndVibration() {
        NotificationHelper helper = new NotificationHelper(app);
        // With no preferences set, the notification vibrates in the pattern 1000, 1000, 200, 200
        // and uses the default notification sound.
        Notification n = show(helper, "");
        assertTrue(Arrays.equals(new long[]{1000, 1000, 200, 200}, n.vibrate));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);

        // Type 1 selects the "work" category. push_sound_type 1 switches to the bundled notice
        // sound, and push_vibrate false removes the vibration.
        helper.notificationType = 1;
        app.putPreferenceInt("push_sound_type", 1);
        app.putPreferenceBoolean("push_vibrate", false);
        n = show(helper, "");
        assertEquals("work", n.category);
        assertNull(n.vibrate);
        assertEquals("android.resource://com.ralnoro.anymate/" + R.raw.notice, n.sound.toString());

        // Type 2 sets no category and uses the anymate_noti icon. push_sound false then removes
        // the sound.
        helper.notificationType = 2;
        app.putPreferenceBoolean("push_sound", false);
        n = show(helper, "");
        assertNull(n.category);
        assertEquals(R.drawable.anymate_noti, n.getSmallIcon().getResId());
        assertNull(n.sound);
    }
}
