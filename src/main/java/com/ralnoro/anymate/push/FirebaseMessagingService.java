/*
 * Receives Firebase Cloud Messaging data messages, applies their badge count, beacon wake-up
 * command and push URL to the shared Singleton application object and preferences, and turns the
 * message text into a grouped notification. onMessageReceived reads the data map and picks what a
 * tap on the notification should open, based on whether the screen is on, whether the app is in
 * the foreground and whether the top activity's class name contains "Web". When the screen is dark
 * it also starts PushMsg, which shows the text over the lock screen. sendNotification builds the
 * visible notification from the user's vibrate and sound preferences; on Android N and later it
 * first posts a summary from buildGroupNotification. onCreate sets the singleton that every
 * handler uses, and onNewToken saves the current token.
 */
package com.ralnoro.anymate.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.BeaconAlarmHelper;
import com.ralnoro.anymate.utils.DeviceUtils;
import com.ralnoro.anymate.utils.RestartService;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.utils.StringUtils;
import com.ralnoro.anymate.views.webview.WebBrowserFragment;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * FCM 푸시 서비스
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Keys looked up in the message's data map; an absent key gives null, and the emptiness checks
     * below then skip its step.
     */
    private static final String URL_KEY = "url";
    private static final String BEACON_KEY = "beacon";
    private static final String MSG_KEY = "msg";
    private static final String BADGE_KEY = "badge";
    private static final String IID_KEY = "iid";
    /**
     * Set in onCreate, which the service lifecycle calls before any message or token callback;
     * every handler below relies on it.
     */
    private Singleton singleton;
    /**
     * String form of the badge count from the latest processed message; it is parsed to an int
     * three times in onMessageReceived.
     */
    private String badgeText;
    /**
     * Replaced only by messages that carry data. A message with an empty data map is dropped, so
     * the previously stored message is not processed again.
     */
    private RemoteMessage remoteMessage;
    /**
     * Parsed badge count of the latest message that carried a badge value; a message without one
     * leaves it unchanged.
     */
    private int badgeCount;

    /**
     * Created anew for each AWAKE command; it schedules the morning alarm when the beacon service
     * is not restarted directly.
     */
    BeaconAlarmHelper wakeUpHelper;
    /**
     * Shared across messages: 1 for attendance notices, 0 for mail. A message starting with
     * neither prefix keeps whatever value the previous message left here.
     */
    int notificationType = 0;
    /**
     * Group key shared by each message notification and by the summary, so Android N and later
     * bundle them under one entry.
     */
    String notificationGroup = "com.ralnoro.anymate_NotificationGroup";
    /**
     * Fixed id of the group summary, so each new summary replaces the previous one instead of
     * adding a second.
     */
    int notificationId = 130914;

    /**
     * Builds the group summary that Android N and later show above the bundled notifications: an
     * inbox-style entry with the app name, the stored user_id as subtext and minimum priority,
     * marked as summary of the given group. It is posted on the beacon channel even when the child
     * notifications use another channel.
     */
    private Notification buildGroupNotification(Context context, final String channelId, final String notificationGroup) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_minimal_notification)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.InboxStyle())
                .setSubText(singleton.getPreferenceString("user_id", ""))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setGroup(notificationGroup)
                .setGroupSummary(true);

        return builder.build();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * 푸시 알림 표시
     * @param notificationTitle 알림 타이틀
     * @param notificationMsg 푸시 메세지
     * @param channelId 알림 채널 ID
     * @param notificationResultIntent 알림 선택 시 실행할 PendingIntent
     * @param notificationType 근태관리: 1, 그 외 알림 0
     */
    private void sendNotification(String notificationTitle, String notificationMsg, String channelId, PendingIntent notificationResultIntent, int notificationType) {
        try {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_minimal_notification);
            notificationBuilder.setContentText(notificationMsg);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentIntent(notificationResultIntent);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setSubText(singleton.getPreferenceString("user_id", ""));

            // The group is only set where the summary is also posted (N and later), so older
            // versions show each notification on its own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setGroup(notificationGroup);
            }

            // Mail and other messages take an id from elapsed time since boot, so successive
            // notifications get separate entries. The cast keeps the low 32 bits of the long,
            // which may be negative but is still a usable id.
            int id = 0;
            if (notificationType == 0) {
                id = (int) SystemClock.elapsedRealtime();
                // Reapplies the last badge count saved by onMessageReceived, falling back to 0
                // when none was saved.
                singleton.updateBadgeCount(singleton.getPreferenceInt("lastBadgeCount", 0));
                notificationBuilder.setCategory("mail");
            } else {
                id = DeviceUtils.NOTIFICATION_ID_SECOND; // 근태 관리 알림은 항상 같은 ID를 사용한다.
                notificationBuilder.setCategory("work");
            }

            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(notificationTitle)
                    .bigText(notificationMsg));

            // On devices reporting the manufacturer "samsung", the app icon is added as a large
            // icon; the cast expects a bitmap drawable, and a missing resource lands in the catch
            // below without posting anything.
            if (Build.MANUFACTURER.equals("samsung")) {
                Drawable bm = getResources().getDrawable(R.drawable.icon);
                Bitmap bitmap = ((BitmapDrawable) bm).getBitmap();
                notificationBuilder.setLargeIcon(bitmap);
            }

            if (singleton.getPreferenceBoolean("push_vibrate", true)) {
                // Vibration pattern in milliseconds: wait 200, vibrate 200, pause 10, vibrate 10.
                long[] vibratePattern = { 200, 200, 10, 10 };
                notificationBuilder.setVibrate(vibratePattern);
            }

            if (singleton.getPreferenceBoolean("push_sound", true)) {
                Uri soundUri = null;
                // Sound type 0 uses the system default notification sound and 1 uses the bundled
                // raw resource; any other value leaves the builder without a sound.
                if (singleton.getPreferenceInt("push_sound_type", 0) == 0) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationBuilder.setSound(soundUri);
                } else if (singleton.getPreferenceInt("push_sound_type", 0) == 1) {
                    // The android.resource scheme with package name and numeric resource id lets
                    // the notification system load the raw file from this app.
                    soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.anymate);
                    notificationBuilder.setSound(soundUri);
                }
            }

            // The summary goes out under the fixed notificationId before the child notification
            // and is reposted for each message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notification n = buildGroupNotification(this, DeviceUtils.CHANNEL_BEACON, notificationGroup);
                getNotificationManager().notify(notificationId, n);
            }

            // Posting under an id already in use replaces that notification, which is how
            // attendance notices overwrite one another.
            Notification notification = notificationBuilder.build();
            getNotificationManager().notify(id, notification);
        } catch (NumberFormatException | Resources.NotFoundException e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application class must be Singleton, or this cast throws.
        singleton = (Singleton) getApplicationContext();

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * FCM 수신 및 푸시 처리
     * BADGE_KEY - 배지 카운트
     * BEACON_KEY - 비컨 명령
     * URL_KEY - 푸시 URL
     * MSG_KEY - 푸시 메세지
     *
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only a message with data replaces the stored one; a message without data is dropped.
        if (remoteMessage.getData().size() > 0) {
            this.remoteMessage = remoteMessage;
        } else {
            return;
        }

        // Any exception from here on, such as a badge value that is not an integer, is caught at
        // the end and ends handling of this message, so the later beacon, URL and notification
        // steps are skipped.
        try {
            /**
             * 푸시 데이터
             * msg 푸시 메세지
             * showUrl 푸시 표시 URL
             */
            String msg = this.remoteMessage.getData().get(MSG_KEY);
            String beacon = this.remoteMessage.getData().get(BEACON_KEY);
            badgeText = this.remoteMessage.getData().get(BADGE_KEY);
            String showUrl = this.remoteMessage.getData().get(URL_KEY);

            // The badge count goes to the launcher badge and is saved as lastBadgeCount, which
            // sendNotification later reapplies for mail messages; for example badge "3" sets the
            // badge to 3 and stores 3.
            if (!StringUtils.isEmpty(badgeText)) {
                badgeCount = Integer.parseInt(badgeText);
                singleton.updateBadgeCount(Integer.parseInt(badgeText));
                singleton.putPreferenceInt("lastBadgeCount", Integer.parseInt(badgeText));
            }

            /**
             * AWAKE: 비컨 서비스가 꺼져 있고 비컨 시간이면 서비스 재시작, 아니면 알람 예약
             */
            if(!StringUtils.isEmpty(beacon) && beacon.equals("AWAKE")) {
                wakeUpHelper = new BeaconAlarmHelper(FirebaseMessagingService.this);

                if (!singleton.isBeaconServiceRunning() && singleton.isBeaconTime()) {
                    Intent restartIntent = new Intent(FirebaseMessagingService.this, RestartService.class);
                    restartIntent.setAction(singleton.getActionForType(1));
                    sendBroadcast(restartIntent);
                } else {
                    wakeUpHelper.scheduleMorning();
                }
            }

            // A present URL is stored on the singleton, and the showPushURL flag is set so the app
            // can open it later; a message without a URL leaves any previously stored URL in
            // place.
            if (!StringUtils.isEmpty(showUrl)) {
                try {
                    if(showUrl.length() > 0) {
                        singleton.setPushUrl(showUrl);
                        singleton.putPreferenceBoolean("showPushURL", true);
                    } else {
                        singleton.setPushUrl("");
                    }
                } catch(NullPointerException e) {
                    singleton.setPushUrl("");
                }
            }

            // Only a message with text reaches the notification path; urlPushCheck is set for each
            // such message, even when push_select turns notifications off.
            if (!StringUtils.isEmpty(msg)) {
                singleton.putPreferenceBoolean("urlPushCheck", true);
                PendingIntent pendingIntent = null;

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // With push_select off, nothing is shown: no PendingIntent, no lock-screen
                // activity and no notification.
                if (singleton.getPreferenceBoolean("push_select", true)) {
                    Calendar calendar = Calendar.getInstance();
                    // Timestamp passed to PushMsg; Calendar months start at 0, hence the +1, and
                    // %02d pads single digits, so minute 5 prints as 05.
                    String date = String.format(Locale.KOREA, "%02d.%02d.%02d %02d:%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE));

                    try {
                        // Screen on: the message only becomes a notification, and the tap target
                        // depends on whether the app is in the foreground.
                        if (powerManager.isScreenOn()) {
                            singleton.setReadyFlag(true);
                            singleton.putPreferenceBoolean("showPushURL", true);
                            if (singleton.isAppForeground()) {
                                pendingIntent = null;
                                boolean isWebActivity = false;
                                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                // getRunningTasks(1) returns at most one task, so the loop looks
                                // only at the top activity; a class name containing "Web" routes
                                // the tap to the web screen with the stored push URL.
                                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                                for (ActivityManager.RunningTaskInfo task : taskInfo) {
                                    if (task.topActivity.getClassName().contains("Web")) {
                                        isWebActivity = true;
                                        Intent intent = new Intent(getApplicationContext(), WebBrowserFragment.class);
                                        intent.putExtra("push_msg_url", singleton.getPushUrl());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        // Every PendingIntent here uses getPushRequestCode() as its
                                        // request code, so they all share one code;
                                        // FLAG_UPDATE_CURRENT puts this message's extras on it.
                                        pendingIntent = PendingIntent.getActivity(this, singleton.getPushRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        break;
                                    }
                                }

                                /**
                                 * 웹 액티비티가 아니면 앱을 실행
                                 */
                                if (!isWebActivity) {
                                    // Any other foreground screen gets the app's launch intent
                                    // carrying the push URL as push_msg_url; a null launch intent
                                    // throws here and leaves pendingIntent null.
                                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                    intent.putExtra("push_msg_url", singleton.getPushUrl());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    pendingIntent = PendingIntent.getActivity(this, singleton.getPushRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                            } else {
                                // App not in the foreground while the screen is on: the tap just
                                // launches the app, with no push_msg_url extra attached.
                                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                pendingIntent = PendingIntent.getActivity(this, singleton.getPushRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                        } else {
                            if (!singleton.isAppForeground()) { // FALSE 이면 앱이 꺼져 있다
                                // Screen off with the app not in the foreground: the tap launches
                                // the app without the URL extra.
                                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                pendingIntent = PendingIntent.getActivity(this, singleton.getPushRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            } else {
                                // Screen off with the app in the foreground uses the same
                                // top-activity check as the screen-on case.
                                boolean isWebActivity = false;
                                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                                // Without a break, the last matching task wins.
                                for (ActivityManager.RunningTaskInfo task : taskInfo) {
                                    if (task.topActivity.getClassName().contains("Web")) {
                                        isWebActivity = true;
                                        Intent intent = new Intent(getApplicationContext(), WebBrowserFragment.class);
                                        intent.putExtra("push_msg_url", singleton.getPushUrl());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        pendingIntent = PendingIntent.getActivity(this, singleton.getPushRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    }
                                }

                                if (!isWebActivity) {
                                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                    intent.putExtra("push_msg_url", singleton.getPushUrl());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    pendingIntent = PendingIntent.getActivity(this, singleton.getPushRequestCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                            }

                            // 화면이 꺼져 있으면 푸시 메세지 화면을 띄운다
                            Intent pushIntent = new Intent(FirebaseMessagingService.this, PushMsg.class);
                            // The lock-screen activity gets the timestamp, the message and, when
                            // present, the URL, and stores that URL on the singleton itself.
                            pushIntent.putExtra("date", date);
                            pushIntent.putExtra("msg", msg);
                            if (showUrl != null) {
                                pushIntent.putExtra("url", showUrl);
                            }
                            pushIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // NEW_TASK is needed to start an activity from a service context.
                            startActivity(pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } catch (NullPointerException e) {
                        // 실행 인텐트를 만들지 못해도 알림은 보낸다
                    }

                        // Prefixes choose the notification kind: "[근태관리]" gives the attendance
                        // type, which reuses a single notification id, and "[메일도착]" gives the mail
                        // type.
                        if (!StringUtils.isEmpty(msg) && msg.startsWith("[근태관리]")) {
                            notificationType = 1;
                        } else if (msg.startsWith("[메일도착]")) {
                            notificationType = 0;
                        }

                        // The channel id comes from the RecentlyNormalNotificationChannelID
                        // preference, falling back to the default channel; pendingIntent may still
                        // be null when no launch intent could be built.
                        sendNotification(
                                getString(R.string.app_name), // Title
                                msg, // MSG
                                singleton.getPreferenceString("RecentlyNormalNotificationChannelID", DeviceUtils.CHANNEL_ID_DEFAULT), // Notification Manager Channel ID
                                pendingIntent,
                                notificationType); // 메일 0, 근태관리 1
                    }
                }
        } catch (Exception e) {
        }
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is kept under FCM_ID so other code can read the current registration token
        // from preferences; each refresh overwrites it.
        singleton.putPreferenceString("FCM_ID", s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
