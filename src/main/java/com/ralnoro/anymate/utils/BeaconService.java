/*
 * Runs as a foreground service that asks the server whether today is a working day and, if it is,
 * monitors one beacon region for the UUID kept in preferences. The first time that beacon is seen
 * on a day with no recorded check-in, it posts a check-in request and shows the server's answer as
 * a notification. Control runs as a chain of messages: onStartCommand, then workday fetch (8),
 * then result (7), then start monitoring (3), then bind and onServiceConnected, then beacon
 * sighting, then check-in (6), then resultHandler, then shutdown (5). Worker threads never change
 * service state directly; they post messages to the two handlers. The "checkDate" preference
 * records the day of the last check-in and gates every new attempt.
 */
package com.ralnoro.anymate.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.app.NotificationCompat;

import com.ralnoro.anymate.R;
import com.vellatra.recosdk.RECOBeacon;
import com.vellatra.recosdk.RECOBeaconRegion;
import com.vellatra.recosdk.RECOBeaconRegionState;
import com.vellatra.recosdk.ErrorType;
import com.vellatra.recosdk.MonitoringListener;
import com.vellatra.recosdk.RangingListener;
import com.vellatra.recosdk.ServiceConnectListener;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The service itself is the connect, monitoring and ranging listener of the beacon manager, so all
 * beacon callbacks arrive on the methods at the end of this class.
 */
@SuppressLint("NewApi")
public class BeaconService extends Service implements ServiceConnectListener, MonitoringListener, RangingListener {

    /**
     * Passed to recoManager.setInterval in registerRegions, one second here.
     */
    private static long scanInterval = 1 * 1000L;
    /**
     * Passed to recoManager.setPeriod in registerRegions, ten seconds here.
     */
    private static long betweenScanInterval = 10 * 1000L;
    /**
     * Region timeout set in createRegion, sixty seconds here.
     */
    private static long regionExitTime = 60 * 1000L;
    /**
     * Loaded from the BEACON_UUID preference on every start, and an empty value stops the service.
     * It is compared with the hyphenated 8-4-4-4-12 form built in onRegionBeaconsChanged, so it
     * must be stored in that form to ever match.
     */
    public static String beaconUuid = "";

    /**
     * Both flags are passed to RecoBeaconManager.getInstance in startMonitoring.
     */
    private static Boolean backgroundMonitoring = false;
    private static Boolean backgroundRanging = true;

    // Monitoring 설정
    private com.vellatra.recosdk.RecoBeaconManager recoManager = null;
    /**
     * Rebuilt in setupMonitor and null until the first startMonitoring, which is why stopRegions
     * wraps its loop in a try.
     */
    private ArrayList<RECOBeaconRegion> regions;

    /**
     * The Application object cast to Singleton, which supplies preferences, debug logging, action
     * names and the server URL.
     */
    Singleton settings = null;
    BeaconAlarmHelper scheduler;

    // notification
    private static int normalNotifyId = 90000;
    /**
     * Urgent notifications use this id, and message 1 cancels it five seconds after it is shown.
     */
    private static int alertNotifyId = 80000;
    /**
     * Id of the ongoing foreground notification, reused by message 0.
     */
    private static int foregroundNotifyId = 9999;
    NotificationManager notificationManager;

    /**
     * Holds the latest check-in request thread. It is null until the first registerBeacon, so
     * every interrupt on it sits inside a try.
     */
    Thread wsThread = null;
    /**
     * Holds the latest workday fetch thread. It is interrupted by message 8 before a new fetch
     * starts.
     */
    Thread workdayThread = null;

    /**
     * True from startMonitoring until message 4 runs. It keeps a second start from binding twice
     * and keeps message 4 from unbinding twice.
     */
    boolean scanning = false;
    /**
     * Result of the latest workday check. Message 7 persists it as mWorkingDay so onDestroy can
     * read it back.
     */
    boolean workingDay = true;

    /**
     * Group key shared by every result notification and its summary, so they collapse into one
     * group on API 24 and later.
     */
    String notificationGroup = "com.ralnoro.anymate_NotificationGroup";
    int groupNotifyId = 1001;

    @Override
    public void onCreate() {
        // The foreground notification is posted before anything else can fail. Any
        // NullPointerException while building it is swallowed, so creation continues.
        super.onCreate();

        settings = (Singleton) getApplication();
        scheduler = new BeaconAlarmHelper(this);

        // Old debug logs are pruned on each creation, before this run writes new ones.
        settings.deleteOldLogs();

        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getApplicationContext(), DeviceUtils.CHANNEL_BEACON)
                    .setSmallIcon(R.drawable.ic_minimal_notification)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentText("비콘 탐지중 입니다.")
                    .setContentTitle("Anymate Beacon")
                    .setTicker("");
            startForeground(foregroundNotifyId, notiBuilder.build());
        } catch (NullPointerException ignored) {
        }

        // 예약된 알람 취소
        cancelRestartAlarm();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Continues only if both the Singleton workday check passes and a beacon UUID is configured.
     * For example, on a day that check rejects, it schedules the morning alarm, stops itself and
     * returns START_NOT_STICKY, so the system does not recreate it until that alarm fires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-read here because a restart can reach onStartCommand with state that onCreate did not
        // set up in the same way.
        settings = (Singleton) getApplication();
        beaconUuid = settings.getPreferenceString("BEACON_UUID", "");
        if (settings.isWorkingDay() && !beaconUuid.equals("")) {
            startWorkdayCheck();
            return START_STICKY;
        } else {
            scheduler.scheduleMorning();
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {

        // Pending messages are removed first, so delayed retries (6, 8) and the delayed alert
        // cancel (1) cannot run against a stopped service.
        actionHandler.removeCallbacksAndMessages(null);          // 대기 중인 재시도(출근 등록, 휴일체크) 취소
        stopAllScanning();
        cancelStopAlarm();

        // Read from preferences rather than the field, because the field keeps its default of true
        // unless message 7 ran in this instance.
        workingDay = settings.getPreferenceBoolean("mWorkingDay", true);
        // Asks for an immediate restart only when today is a working day, no check-in is recorded
        // for today and the beacon time window is open.
        if (workingDay && isNewDay() && settings.isBeaconTime()) {
            scheduler.scheduleImmediate();
        }

        Intent restartIntent = new Intent(this, RestartService.class);
        restartIntent.setAction(settings.getActionForType(1));
        PendingIntent.getBroadcast(this
                , 0
                , restartIntent
                , PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);

        Intent actionIntent = new Intent(this, RestartService.class);
        actionIntent.setAction(settings.getActionForType(0));
        PendingIntent.getBroadcast(this
                , 0
                , actionIntent
                , PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * && short-circuits, so scheduleEvening is not called when scheduleMorning returns false. If
     * either one fails, the service stops without checking the workday.
     */
    private void startWorkdayCheck() {
        if (scheduler.scheduleMorning() && scheduler.scheduleEvening()) {
            actionHandler.sendEmptyMessage(8);
        } else {
            stopSelf();
        }
    }

    /**
     * Central dispatcher, run on the thread that created the service. Codes: 0 refresh foreground
     * notification, 1 cancel alert, 3 start monitoring, 4 unbind, 5 shut down, 6 check in with
     * beacon JSON in obj, 7 handle workday body in obj, 8 fetch workday. Worker threads reach the
     * service only through these messages.
     */
    @SuppressLint("HandlerLeak")
    Handler actionHandler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            super.handleMessage(msg);

            switch (msg.what) {

                // 비콘 탐지 알림 표시
                case 0:
                    try {
                        final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(getApplicationContext(), DeviceUtils.CHANNEL_BEACON)
                                .setSmallIcon(R.drawable.ic_minimal_notification)
                                .setPriority(NotificationCompat.PRIORITY_MIN)
                                .setAutoCancel(true)
                                .setContentText("비콘 탐지중 입니다.")
                                .setContentTitle("Anymate Beacon")
                                .setTicker("");

                        // On API 26 and later it re-posts the foreground notification. Below that,
                        // it notifies and then cancels the same id at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForeground(foregroundNotifyId, notiBuilder.build());
                        } else {
                            nm.notify(foregroundNotifyId, notiBuilder.build());
                            nm.cancel(foregroundNotifyId);
                        }

                    } catch (NullPointerException ignored) {

                    }
                    break;
                // 알림 cancel
                case 1:
                    if (nm != null) {
                        nm.cancel(alertNotifyId);
                    }
                    break;
                // 비콘 시작 [handler3]
                case 3:
                    startMonitoring();
                    break;
                // 비콘 unbind [handler4]
                case 4:
                    // Runs only while scanning, so a repeated message 4 does nothing.
                    if (scanning) {
                        try {
                            wsThread.interrupt();
                        } catch (Exception exception) {
                        }
                        try {
                            if (recoManager != null) recoManager.unbind();
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        scanning = false;
                    }
                    break;
                // 비콘 서비스 종료
                case 5:
                    // Shutdown order: cancel the alert, cancel the restart alarm, stop the
                    // regions, then stopSelf. The alert cancel and the unbind are posted as
                    // messages, so they run after this message on the same queue.
                    actionHandler.sendEmptyMessage(1);
                    cancelRestartAlarm();
                    stopRegions();
                    actionHandler.sendEmptyMessage(4);
                    stopSelf();
                    break;
                // 검색된 비콘으로 출근 등록
                case 6:
                    // Monitoring stops and the manager unbinds before the request starts, so no
                    // further sighting can post another check-in while this one runs. The scanning
                    // flag is left as it is.
                    stopRegions();
                    try {
                        wsThread.interrupt();
                    } catch (Exception exception) {
                    }
                    try {
                        if (recoManager != null) recoManager.unbind();
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }

                    // obj is the JSON string with UUID, Major and Minor. Retries re-post the same
                    // string through message 6.
                    registerBeacon(msg.obj.toString());
                    break;
                // 워킹데이 처리 [handler7]
                case 7:
                    // Only a body of exactly "Y" counts as a working day, and any other body stops
                    // the service. For example, "Y" with checkDate from an earlier day inside the
                    // beacon time starts monitoring (3), while "Y" with today's checkDate already
                    // stored shuts down (5).
                    saveWorkingDay((msg.obj.toString().equals("Y")));
                    if (msg.obj.toString().equals("Y")) {
                        workingDay = true;
                        if (isNewDay()) {
                            Calendar cal = Calendar.getInstance(Locale.KOREA);
                            cal.set(cal.HOUR_OF_DAY, 12, 13);
                            if (settings.isBeaconTime()) {
                                actionHandler.sendEmptyMessage(3);
                            } else {
                                actionHandler.sendEmptyMessage(5);
                            }
                        } else {
                            actionHandler.sendEmptyMessage(5);
                        }
                    } else {
                        workingDay = false;
                        actionHandler.sendEmptyMessage(5);
                    }
                    settings.putPreferenceBoolean("mWorkingDay", workingDay);
                    break;
                // 휴일 체크 [handler8]
                case 8:
                    // Interrupts the previous fetch thread, if any, before starting a new one.
                    // Retries after an UnknownHostException come back through here ten seconds
                    // later.
                    try {
                        workdayThread.interrupt();
                    } catch (Exception exception) {
                    }
                    fetchWorkday();
                    break;
            }
        }
    };

    /************************************************************
     *
     * 서비스 코드 영역
     *
     ************************************************************/

    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {

            String strContent = "";
            // Each result ends the current request thread. The try covers a wsThread that is still
            // null.
            try { wsThread.interrupt(); } catch(Exception e) {}
            try {
                switch (msg.what) {
                    case 0:
                        // Storing checkDate makes isNewDay false for the rest of the day, so later
                        // sightings and later restarts do not check in again.
                        settings.putPreferenceString("checkDate", msg.obj.toString());
                        saveWorkingDay(false);
                        strContent = "이미출근처리 되었습니다.";
                        showNotification(strContent, false);
                        settings.writeDebugLog("출근 결과: " + strContent);
                        actionHandler.sendEmptyMessage(5);
                        break;
                    case 100:
                        settings.putPreferenceString("checkDate", msg.obj.toString());
                        saveWorkingDay(false);
                        strContent = "출근확인 되었습니다.";
                        showNotification(strContent, false);
                        settings.writeDebugLog("출근 결과: " + strContent);
                        actionHandler.sendEmptyMessage(5);
                        break;
                    case 200:
                        settings.putPreferenceString("checkDate", msg.obj.toString());
                        saveWorkingDay(false);
                        strContent = "지각처리 되었습니다.";
                        showNotification(strContent, false);
                        settings.writeDebugLog("출근 결과: " + strContent);
                        actionHandler.sendEmptyMessage(5);
                        break;
                    case 600:
                        settings.putPreferenceString("checkDate", msg.obj.toString());
                        saveWorkingDay(false);
                        strContent = "퇴근확인.";
                        showNotification(strContent, false);
                        settings.writeDebugLog("출근 결과: 퇴근처리 되었습니다.");
                        break;
                    // 휴일입력
                    case 990:
                        saveWorkingDay(false);
                        actionHandler.sendEmptyMessage(5);
                        break;
                    case 1111:
                        try {
                            // A null obj leaves the content empty instead of skipping the
                            // notification.
                            strContent = msg.obj.toString();
                        } catch (Exception e) { }
                        showNotification(strContent, true);
                        break;
                }
            } catch (Exception e) {
                // Any failure, such as a null obj for the codes that store checkDate, is only
                // logged, so the service is neither notified nor stopped.
                settings.writeDebugLog("recoHandler Error");
            }
        }
    };

    /**
     * Shows one result line with the current time as its text. On API 24 and later it first posts
     * a group summary on the same channel so the notifications stack. An urgent message uses
     * alertNotifyId and is cleared five seconds later. A normal one uses normalNotifyId and
     * replaces the previous normal one.
     */
    @SuppressLint("NewApi")
    private void showNotification(String strContent, boolean urgent) {

        // Formats the time as date, then the Korean-locale AM/PM marker, then a 12-hour clock.
        // This is the notification's text line.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd aa hh:mm", Locale.KOREA);
        final String strDate = df.format(new Date());

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel comes from the RecentlyNormalNotificationChannelID preference and falls back
        // to the default channel id.
        final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                settings.getPreferenceString("RecentlyNormalNotificationChannelID", DeviceUtils.CHANNEL_ID_DEFAULT)
        );
        NotificationCompat.Builder groupBuilder = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            groupBuilder = new NotificationCompat.Builder(this, settings.getPreferenceString("RecentlyNormalNotificationChannelID", DeviceUtils.CHANNEL_ID_DEFAULT))
                    .setSmallIcon(R.drawable.ic_minimal_notification)
                    .setContentTitle("")
                    .setContentText("")
                    .setGroup(notificationGroup)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            notificationManager.notify(groupNotifyId, groupBuilder.build());
        }

        notiBuilder.setContentTitle(strContent);
        notiBuilder.setContentText(strDate);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setSmallIcon(R.drawable.ic_minimal_notification);
        notiBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notiBuilder.setGroup(notificationGroup);
        }

        // #4.노티 진동 설정
        if (settings.getPreferenceBoolean("push_vibrate_check", true)) {
            // Follows the platform's delay/on alternation: wait 1000 ms, vibrate 1000 ms, pause
            // 200 ms, vibrate 200 ms.
            long[] vibratePattern = {1000, 1000, 200, 200};
            notiBuilder.setVibrate(vibratePattern);
        }

        // #5.노티 소리 설정
        Uri sound = null;
        if (settings.getPreferenceBoolean("push_sound_check", true)) {
            // Type 0 uses the system default notification sound and type 1 uses the bundled beep.
            // Any other type leaves the builder's sound untouched, while the sound-off branch sets
            // a null sound explicitly.
            if (settings.getPreferenceInt("push_sound_type", 0) == 0) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notiBuilder.setSound(sound);
            } else if (settings.getPreferenceInt("push_sound_type", 0) == 1) {
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
                notiBuilder.setSound(sound);
            }
        } else {
            // 무음으로 설정
            notiBuilder.setSound(sound);
        }

        int NOTI_ID = (urgent) ? alertNotifyId : normalNotifyId;

        // Tapping opens NotificationActivity with the notification id as an extra. Request code 0
        // with FLAG_CANCEL_CURRENT replaces the pending intent of any earlier notification built
        // here.
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("NOTIFICAION_ID", NOTI_ID);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        notiBuilder.setContentIntent(contentIntent);

        // The large icon is added only when the manufacturer string matches this exact lowercase
        // value.
        if (Build.MANUFACTURER.equals("samsung")) {
            Bitmap iconLarge = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap();
            notiBuilder.setLargeIcon(iconLarge);
        }

        notificationManager.notify(NOTI_ID, notiBuilder.build());

        // 5초 후 알림 지우기
        if (urgent) {
            // The delayed message 1 cancels alertNotifyId. onDestroy removes it if the service
            // ends first.
            actionHandler.sendEmptyMessageDelayed(1, 5000);
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRetry() {
        AlarmManager alarmManager;
        PendingIntent pendingintent;

        Intent alarmIntent = new Intent(settings.getActionForType(2));              // intent 생성
        pendingintent = PendingIntent.getBroadcast(this, 300, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);            // pending intent 를 만든다
        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // 1.Setting Alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Singleton.useExactAlarm) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000L, pendingintent);
            } else {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 10000L, pendingintent), pendingintent);
            }
        // 2.Setting Alarm
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000L, pendingintent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000L, pendingintent);
        }
    }

    /**
     * Stores JSON like {"date":"yyyyMMdd","workingDay":false} under the workingDay preference,
     * stamped with today's date, and logs it. Any failure is ignored, so nothing is written in
     * that case.
     */
    private void saveWorkingDay(boolean isWorkday) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            final String date = df.format(new Date());
            JSONObject json = new JSONObject();
            json.put("date", date);
            json.put("workingDay", isWorkday);
            settings.putPreferenceString("workingDay", json.toString());
            settings.writeDebugLog("출근 결과 저장 : " + json.toString());
        } catch (Exception e) { }
    }

    /************************************************************
     *	Monitoring
     ************************************************************/

    private void startMonitoring() {

        // The guard makes repeated message 3 a no-op while scanning. Any earlier manager instance
        // is unbound before a new one is fetched.
        if (!scanning) {
            try {
                if (recoManager != null) { recoManager.unbind(); }
            } catch (Exception e) { }

            recoManager = com.vellatra.recosdk.RecoBeaconManager.getInstance(getApplicationContext(), backgroundMonitoring, backgroundRanging);
            setupMonitor();
            // scanning becomes true before the bind completes, so a message 4 sent in between
            // still unbinds.
            scanning = true;
        }
    }

    /**
     * Called only from onServiceConnected, because the manager must be connected before monitoring
     * starts. Interval and period are set before each region is registered. A failure on one
     * region is ignored and the loop moves to the next.
     */
    private void registerRegions() {
        recoManager.setInterval(scanInterval);
        recoManager.setPeriod(betweenScanInterval);

        for (RECOBeaconRegion region : regions) {
            try {
                recoManager.startMonitoring(region);
            } catch (RemoteException e) { } catch (NullPointerException e) {
            }
        }
    }

    private void startRanging(RECOBeaconRegion region) {
        try {
            recoManager.setBackgroundMode(true);
            recoManager.startRanging(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The outer try covers regions being null before the first startMonitoring. The inner try lets
     * each region fail on its own.
     */
    private void stopRegions() {
        try {
            for (RECOBeaconRegion region : regions) {
                try {
                    recoManager.stopMonitoring(region);
                } catch (RemoteException e) { } catch (NullPointerException e) { }
            }
        } catch (Exception e) { }
    }

    private void stopRanging(RECOBeaconRegion region) {
        try {
            recoManager.stopRanging(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * isBound is checked so onDestroy does not unbind a manager that never connected.
     */
    private void stopAllScanning() {
        stopRegions();
        try { if (recoManager != null && recoManager.isBound()) { recoManager.unbind(); } } catch (RemoteException e) { }
    }

    /**
     * FLAG_NO_CREATE returns only an already existing matching PendingIntent (action type 0,
     * request code 0), or null. Both the alarm and the PendingIntent are cancelled only in the
     * first case.
     */
    private void cancelStopAlarm() {
        Intent intent = new Intent(this, RestartService.class);
        intent.setAction(settings.getActionForType(0));
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        if (pIntent != null) {
            AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pIntent);
            pIntent.cancel();
        }
    }

    /**
     * Same lookup for the implicit type 2 action with request code 0. onCreate calls it so a
     * pending restart alarm does not fire while the service is already running.
     */
    private void cancelRestartAlarm() {

        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent(settings.getActionForType(2)),
                (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        if (pIntent != null) {
            AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pIntent);
            pIntent.cancel();
        }
    }

    @SuppressLint("NewApi")
    private boolean registerAlarm(boolean isStart) {
        boolean scheduleFlag = true;
        Intent intent = new Intent(this, RestartService.class);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        PendingIntent pendingIntent = null;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (isStart) {
            intent.setAction(settings.getActionForType(1));
            pendingIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // 06시 이후 알람등록은 다음날로 등록
            int curTimeSec = hour * 60 * 60 + min * 60 + sec;
            if (curTimeSec >= 21600) { // 06이후
                cal.set(year, month, day + 1, 6, 0, 0);
            } else {
                scheduleFlag = false;
                cal.set(year, month, day, 6, 0, 0);
            }
            if (alarmManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Singleton.useExactAlarm) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), pendingIntent), pendingIntent);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }
        } else {
            int curTimeSec = hour * 60 * 60 + min * 60 + sec;
            if (curTimeSec >= 64800) {
                // 18시 이후면 알람등록 제외
                scheduleFlag = false;
                return scheduleFlag;
            } else {
                intent.setAction(settings.getActionForType(0));
                pendingIntent = PendingIntent.getBroadcast(this, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                cal.set(year, month, day, 18, 0, 0);
                if (alarmManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Singleton.useExactAlarm) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                        } else {
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), pendingIntent), pendingIntent);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    }
                }
                return scheduleFlag;
            }
        }
        return scheduleFlag;
    }

    /************************************************************
     * Monitoring 설정
     ************************************************************/

    private void setupMonitor() {
        // A fresh region list per start keeps repeated starts from stacking regions. The
        // monitoring listener is set before bind, so the onServiceConnected callback finds the
        // service ready to register regions.
        settings.writeDebugLog("비콘 모니터 리스너 등록 및 바인드");
        regions = new ArrayList<RECOBeaconRegion>();
        createRegion();

        recoManager.setMonitoringListener(this);
        recoManager.bind(this);
    }

    /**
     * yyyyMMdd strings order the same way as the dates they stand for, so a later day always
     * parses to a larger integer. A missing checkDate counts as a new day, and the same day gives
     * false.
     */
    private boolean isNewDay() {
        String date = settings.getPreferenceString("checkDate", null);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        String currentDate = sdf.format(new Date());

        return (date == null || Integer.parseInt(currentDate) > Integer.parseInt(date));
    }

    private void createRegion() {
        // A single region is built for the configured UUID, using the region timeout from
        // regionExitTime.
        RECOBeaconRegion region = new RECOBeaconRegion(beaconUuid,"RECO Sample Region");
        region.setTimeoutMillis(regionExitTime);
        regions.add(region);
    }

    /**
     * Parses the beacon JSON on the calling thread, then posts the form on a worker thread. A
     * numeric "code" from the response is sent to resultHandler with today's date. A null body, a
     * failed request or a failed parse re-posts message 6 after ten seconds. Every failure except
     * an unknown host also shows error text through code 1111.
     */
    private void registerBeacon(String beaconJson) {
        settings.writeDebugLog("getWs 파라미터: " + beaconJson);
        try {
            JSONObject jt = new JSONObject(beaconJson);
            String UUID = jt.getString("UUID");
            int major = jt.getInt("Major");
            int minor = jt.getInt("Minor");

            // The capacity of 2 is only a starting size, and six pairs are added.
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            final String url = settings.getPreferenceString("url", null);
            final String port = settings.getPreferenceString("port", "80");
            params.add(new BasicNameValuePair("event", "set_beacon"));
            params.add(new BasicNameValuePair("device_id", settings.getPreferenceString("dvcid", "")));
            params.add(new BasicNameValuePair("token", settings.getPreferenceString("FCM_ID", "")));
            params.add(new BasicNameValuePair("uuid", UUID));
            params.add(new BasicNameValuePair("major", String.valueOf(major)));
            params.add(new BasicNameValuePair("minor", String.valueOf(minor)));
            wsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String WebResult = null;
                    try {
                        HttpClient client = new DefaultHttpClient();
                        // The endpoint comes from Singleton.buildMainUrl with the stored url and a
                        // port that defaults to "80".
                        HttpPost postRequest = new HttpPost(settings.buildMainUrl(url, port));
                        postRequest.setEntity(new UrlEncodedFormEntity(params));
                        WebResult = EntityUtils.toString(client.execute(postRequest).getEntity());

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                        String currentDate = sdf.format(new Date());

                        settings.writeDebugLog("비콘 출근확인 결과: " + WebResult);
                        if (!(WebResult==null)){
                            JSONObject jsonObj = new JSONObject(WebResult);
                            // The code arrives as a string. A non-numeric value throws, so it
                            // takes the generic catch and is retried.
                            int code = Integer.parseInt(jsonObj.getString("code"));	// 에러코드 가져오기
                            resultHandler.sendMessage(resultHandler.obtainMessage(code, currentDate));
                        } else {
                            // 비콘 등록 에러일시 10초후 재시도
                            actionHandler.sendMessageDelayed(actionHandler.obtainMessage(6, beaconJson), 10000);
                            resultHandler.sendMessage(resultHandler.obtainMessage(1111, "ws error WebResult null"));
                        }
                    } catch (UnknownHostException e) {
                        settings.writeDebugLog("비콘 출근확인 Error UnknownHostException");
                        actionHandler.sendMessageDelayed(actionHandler.obtainMessage(6, beaconJson), 10000);
                    } catch (Exception e) {
                        settings.writeDebugLog("비콘 출근확인 Error Exception1: " + e.toString());
                        actionHandler.sendMessageDelayed(actionHandler.obtainMessage(6, beaconJson), 10000);
                        resultHandler.sendMessage(resultHandler.obtainMessage(1111, "ws error " + e.toString() + "  values : " + params.toString()));
                    }
                }
            });
            // A daemon thread, so it never holds the process open on its own.
            wsThread.setDaemon(true);
            wsThread.start();
        } catch (Exception e) {
            settings.writeDebugLog("비콘 출근확인 Error Exception2: " + e.toString());
            // Reached when the JSON is malformed or lacks a key, so the same bad string is retried
            // every ten seconds.
            actionHandler.sendMessageDelayed(actionHandler.obtainMessage(6, beaconJson), 10000);
        }
    }

    // 휴일체크
    private void fetchWorkday() {

        // Builds the endpoint itself: port "80" or no port gives url + "/m/main/", and another
        // port such as 8080 gives url + ":8080/m/main/". The raw response body goes to message 7.
        // An unknown host retries through message 8 after ten seconds, and any other failure is
        // treated as a working day.
        workdayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String urlServer = "";
                try {

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    final String url = settings.getPreferenceString("url", null);
                    final String port = settings.getPreferenceString("port", null);
                    if (url != null && port != null) {
                        if (port.equals("80")) {
                            urlServer = url + "/m/main/";
                        } else {
                            urlServer = url + ":" + port + "/m/main/";
                        }
                    } else if (url != null) {
                        urlServer = url + "/m/main/";
                    } else {
                        urlServer = "";
                    }
                    HttpPost postRequest = new HttpPost(urlServer);
                    List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                    params.add(new BasicNameValuePair("event", "get_workday"));
                    params.add(new BasicNameValuePair("device_id", settings.getPreferenceString("dvcid", "")));
                    params.add(new BasicNameValuePair("token", settings.getPreferenceString("FCM_ID", "")));
                    postRequest.setEntity(new UrlEncodedFormEntity(params));

                    String WebResult = EntityUtils.toString(httpClient.execute(postRequest).getEntity());

                    // 쿠키 생성
                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                    CookieSyncManager.createInstance(BeaconService.this);
                    CookieManager manager = CookieManager.getInstance();

                    // Each cookie is copied as name=value; path=... under its own domain, so
                    // WebView requests share the session, and each one is synced right after it is
                    // set.
                    for (Cookie cookie : cookies) {
                        String cookieString = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath();
                        manager.setCookie(cookie.getDomain(), cookieString);
                        CookieSyncManager.getInstance().sync();
                    }
                    actionHandler.sendMessage(actionHandler.obtainMessage(7, WebResult));
                    params.clear();
                } catch (UnknownHostException e) {
                    // 10초 후 재시도
                    actionHandler.sendEmptyMessageDelayed(8, 10000);
                } catch (Exception e) {
                    // A failing request, including one built from an empty URL, posts "Y", so the
                    // service goes on as on a working day.
                    actionHandler.sendMessage(actionHandler.obtainMessage(7, "Y"));
                    return;
                }
            }
        });
        workdayThread.start();
    }

    /**
     * Bind completes here, so the regions can now be registered with the connected manager.
     */
    @Override
    public void onServiceConnected() {
        registerRegions();
        settings.writeDebugLog("비콘 모니터링 연결");
    }

    @Override
    public void onMonitoringFailed(RECOBeaconRegion beaconRegion, ErrorType errorType) { }

    @Override
    public void onExitRegion(RECOBeaconRegion beaconRegion) {
        String strContent = "사업장에서 벗어났습니다.";
        showNotification(strContent, true);
    }

    @Override
    public void onEnterRegion(RECOBeaconRegion region) { }

    @Override
    public void onDetermineState(RECOBeaconRegionState state, RECOBeaconRegion region) {
    }

    @Override
    public void onServiceFailed(ErrorType errorType) { }

    @Override
    public void onRangingFailed(RECOBeaconRegion region, ErrorType errorType) { }

    /**
     * Notifies on every call. Then, if no check-in is recorded for today, it looks for the first
     * beacon whose hyphenated proximity UUID equals beaconUuid and posts its UUID, major and minor
     * to message 6. Any exception drops this callback without a retry.
     */
    @Override
    public void onRegionBeaconsChanged(final RECOBeaconRegion recoRegion, final Collection<RECOBeacon> recoBeacons) {

        String str = "사업장에 진입하였습니다.";
        settings.writeDebugLog(str);
        showNotification(str, true);
        // 당일출근기록 없으면
        try {
            if (isNewDay()) {
                settings.writeDebugLog("당일출근기록 없음");
                ArrayList<RECOBeacon> list;
                // The copy is made while holding the collection's monitor, so the loop reads a
                // stable snapshot.
                synchronized (recoBeacons) {
                    list = new ArrayList<RECOBeacon>(recoBeacons);
                }
                String formattedUuid = null;
                boolean findFlag = false;
                RECOBeacon findBeacon = null;
                for (int i = 0; i < recoBeacons.size(); i++) {
                    RECOBeacon beacon = list.get(i);
                    String proximityUuid = beacon.getProximityUuid();
                    // The UUID is split at 8, 12, 16 and 20 characters. For example,
                    // "aaaaaaaabbbbccccddddeeeeeeeeeeee" becomes
                    // "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee". An id shorter than 20 characters
                    // throws and ends this callback.
                    formattedUuid =  String.format("%s-%s-%s-%s-%s",
                            proximityUuid.substring(0, 8),
                            proximityUuid.substring(8, 12),
                            proximityUuid.substring(12, 16),
                            proximityUuid.substring(16, 20),
                            proximityUuid.substring(20));
                    if (formattedUuid.equals(beaconUuid)) {
                        findFlag = true;
                        findBeacon = beacon;
                        settings.writeDebugLog("비콘검색됨\n[formattedUUID: "+formattedUuid+"]\n[getMajor: "+beacon.getMajor()+"]\n[getMinor: "+beacon.getMinor()+"]");
                        break;
                    }
                }
                if (findFlag) {
                    JSONObject jt = new JSONObject();
                    jt.put("UUID", formattedUuid);
                    jt.put("Major",findBeacon.getMajor());
                    jt.put("Minor",findBeacon.getMinor());
                    // Posted rather than called directly, so unbinding and the request start on
                    // the handler thread. The keys match what registerBeacon reads.
                    actionHandler.sendMessage(actionHandler.obtainMessage(6, jt.toString()));
                }
            } else {
                settings.writeDebugLog("당일출근기록 있음");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRangedBeacons(Collection<RECOBeacon> collection, RECOBeaconRegion region) { }

}
