/*
 * Builds and posts one notification from a channel id, texts and a tap intent, styled by the
 * public notificationType and by preferences read from the Singleton application. Type 0 gets a
 * mail category and a badge count from the stored lastBadgeCount, type 1 a work category, and type
 * 2 a different small icon. Vibration and sound follow the push_vibrate, push_sound and
 * push_sound_type preferences. Every post uses the same fixed notification id, so each new one
 * replaces the one before.
 */
package com.ralnoro.anymate.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralnoro.anymate.R;

public class NotificationHelper {
    private Singleton app;
    private Context context;
    /**
     * Set by the caller before showNotification; type 1 is overwritten there with
     * DeviceUtils.notificationTypeWork, which changes the type for later calls on the same
     * instance.
     */
    public int notificationType = 0;

    public NotificationHelper(Context context) {
        this.context = context;
        this.app = (Singleton) context.getApplicationContext();
    }

    private NotificationManager getNotificationManager() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return context.getSystemService(NotificationManager.class);
        } else {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public void showNotification(String channelId, String contentText, String contentTitle, PendingIntent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(true); //터치시 자동삭제
        if(notificationType == 2){
            builder.setSmallIcon(R.drawable.anymate_noti);
        } else {
            builder.setSmallIcon(R.drawable.anymate);
        }
        builder.setContentText(contentText);
        builder.setContentTitle(contentTitle);
        builder.setContentIntent(intent); //터치해서 앱 실행.
        builder.setGroup(app.channelGroupId);

        //Badge 처리
        if (notificationType == 0) {
            builder.setCategory("mail");
            // The badge number is the stored lastBadgeCount, or 0 when it was never saved.
            builder.setNumber(app.getPreferenceInt("lastBadgeCount", 0));

        } else if (notificationType == 1) { //채용정보의 경우 Badge 만 처리.
            builder.setCategory("work");
            notificationType = DeviceUtils.notificationTypeWork;
        }

        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL); //head up 처리.
        builder.setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(contentTitle)
                        .bigText(contentText));

        //삼성노트에 icon이 다르게 표현되는 제조사 처리
        if (Build.MANUFACTURER.equals("samsung")) {
            // do something for phones running an SAMSUNG-specific OS
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon);
            // The cast requires R.drawable.icon to be a bitmap image; any other drawable type
            // throws ClassCastException here.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            builder.setLargeIcon(bitmap);

        }

        //진동을 활성화한 경우.
        if (app.getPreferenceBoolean("push_vibrate", true)) {
            // Pattern in milliseconds, alternating wait and vibrate: wait 1 s, vibrate 1 s, pause
            // 0.2 s, vibrate 0.2 s; on Android 8.0 and later the channel's own settings take
            // precedence.
            builder.setVibrate(new long[]{1000, 1000, 200, 200});
        }

        //사운드 기본앱사용 체크된 경우
        Uri defaultUri = null;
        if (app.getPreferenceBoolean("push_sound", true)) {

            //커스텀일경우 사운드 파일 자원이 있어야한다.
            if (app.getPreferenceInt("push_sound_type",0)==0) {
                defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(defaultUri);

            } else if (app.getPreferenceInt("push_sound_type",0)==1) {
                // push_sound_type 1 plays the bundled raw notice file through an android.resource
                // URI; type values other than 0 and 1 set no sound.
                defaultUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.notice);
                builder.setSound(defaultUri);
            }
        } else{
            // defaultUri is still null here, so sound is explicitly turned off.
            builder.setSound(defaultUri);
        }

        getNotificationManager().notify(DeviceUtils.notificationId, builder.build());
    }
}
