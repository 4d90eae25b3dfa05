/*
 * Central Android Application class that serves as a shared helper hub. It wraps two
 * SharedPreferences files, one for settings and one for logs, and lazily opens each on first
 * access. It schedules the 06:00 beacon alarm and checks for existing alarms through matching
 * PendingIntents, and it builds notification channels from the stored push settings. It also
 * probes network state, derives a decryption key from the app's signing certificate, and writes
 * and prunes an indexed debug log kept in the settings file. Runtime flags such as ready, state
 * and active live only in fields, so they reset whenever the process restarts.
 */
package com.ralnoro.anymate.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.multidex.MultiDex;

import com.ralnoro.anymate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because this class extends Application, it runs once per process, and every method that calls
 * getSystemService or getSharedPreferences uses the application context.
 */
public class Singleton extends Application {
    /**
     * Besides tagging Logcat output, this string is the prefix of the log preferences file name,
     * giving "Anymate_Log".
     */
    private static String logTag = "Anymate";

    /**
     * Static switch checked by writeDebugLog together with the stored "beacon" preference; both
     * must be true before an entry is written.
     */
    public static boolean beaconLogEnabled = true; // 비콘 Debug 디버그 여부 (true면 사용, false면 미사용)
    /**
     * When false on API 23+, scheduleDailyAlarm registers an alarm clock (setAlarmClock) instead
     * of setExactAndAllowWhileIdle.
     */
    public static boolean useExactAlarm = true; // 정확한 알람을 사용할지 여부 (false면 alarmClock 사용)

    /**
     * Intent action strings that getActionForType returns for alarm types 0 (stop), 2 (restart)
     * and 1 (start).
     */
    private static String stopBeaconAction = "ACTION.STOP.ANYMATE.BEACONSERVICE";
    private static String restartBeaconAction = "ACTION.RESTART.ANYMATE.BEACONSERVICE";
    private static String startBeaconAction = "ACTION.START.ANYMATE.BEACONSERVICE";

    /**
     * Must be set before createChannelGroup or buildChannel runs, since both pass these values
     * straight to the notification APIs on API 26+.
     */
    public String channelGroupId;
    public String channelGroupName;

    /**
     * Stored by setAttachedContext; scheduleDailyAlarm uses it only to name the RestartService
     * component, so any context from this package produces the same Intent.
     */
    private Context attachedContext;

    /**
     * Holds the handler that was installed before onCreate replaced it, so ExceptionForwarder has
     * somewhere to delegate.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * These runtime flags and counters live only in memory, unlike the preference-backed values,
     * and return to these initial values in a fresh process.
     */
    private Boolean readyFlag = false;
    private int pushRequestCode = 1;

    public int urlSettingMode = 0;
    /**
     * Written only by computePortraitHeight, which also persists the scaled result as
     * "portrait_height".
     */
    private int portraitHeight = 0;

    private int soundType = 0;
    private int beaconMode = 0;

    private String pushUrl = "";
    private Boolean stateFlag = false;
    private boolean active = false;

    /**
     * Cached handle and one shared editor for the "Anymate" settings file. Both are filled
     * together by initPrefs, so checking prefs for null also covers prefsEditor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Same caching scheme as prefs, but for the separate "_Log" file opened by initLogPrefs.
     */
    SharedPreferences logPrefs;
    SharedPreferences.Editor logPrefsEditor;

    @Override
    public void onCreate() {
        // The current default must be captured before the replacement is installed; otherwise
        // ExceptionForwarder would have nothing to pass exceptions to. The default handler applies
        // process-wide to every thread.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionForwarder());

        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context set by super.attachBaseContext and has to run
        // before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    /**
     * Helper class, which simply forwards uncaught exceptions to the previous
     * default exception handler.
     */
    class ExceptionForwarder implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // Delegates every uncaught exception unchanged to the handler that was saved in
            // onCreate.
            defaultExceptionHandler.uncaughtException(thread, exception);
        }
    }


    //builds the main page URL from host and port
    public String buildMainUrl(String url, String port) {
        // Concatenates the parts without validating them, e.g. ("host", "8080") gives
        // "host:8080/m/main/". The scheme, if any, must already be part of url.
        return url + ":" + port + "/m/main/";
    }

    //preferences save methods (int)
    public void putPreferenceInt(String key, int data) {
        // Lazy init: any put or get on the settings file opens it on first use, so callers never
        // need to call initPrefs themselves. commit() writes to disk synchronously on the calling
        // thread.
        if (prefs == null)
            initPrefs();

        prefsEditor.putInt(key, data);
        prefsEditor.commit();
    }

    //preferences load methods (int)
    public int getPreferenceInt(String key, int defaultValue) {
        if (prefs == null)
            initPrefs();

        return prefs.getInt(key, defaultValue);
    }

    //preferences save methods (String)
    public void putPreferenceString(String key, String data) {
        if (prefs == null)
            initPrefs();

        prefsEditor.putString(key, data);
        prefsEditor.commit();
    }

    //preferences load methods (String)
    public String getPreferenceString(String key, String defaultValue) {
        if (prefs == null) {
            Log.d(logTag, "getPreference: pref null");
            initPrefs();
        }

        return prefs.getString(key, defaultValue);
    }

    //preferences save methods (Boolean)
    public void putPreferenceBoolean(String key, Boolean data) {
        if (prefs == null)
            initPrefs();

        prefsEditor.putBoolean(key, data);
        prefsEditor.commit();
    }

    //preferences load methods (Boolean)
    public boolean getPreferenceBoolean(String key, boolean defaultValue) {
        if (prefs == null)
            initPrefs();

        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns true whenever the key is stored, even if its value has a different type than a later
     * getter expects.
     */
    public Boolean hasPreference(String key) {
        if (prefs == null)
            initPrefs();

        return prefs.contains(key);
    }

    //preferences save methods (long)
    public void putPreferenceLong(String key, long data) {
        if (prefs == null)
            initPrefs();

        prefsEditor.putLong(key, data);
        prefsEditor.commit();
    }

    /**
     * Removes the key through the shared editor and commits right away.
     */
    public void removePreference(String key) {
        if (prefs == null)
            initPrefs();

        prefsEditor.remove(key);
        prefsEditor.commit();
    }

    public void initPrefs() {
        // Opens the same "Anymate" file that the writeDebugLog entries are stored in. It uses
        // MODE_MULTI_PROCESS, and the instance stays cached in the field after this call.
        prefs = getSharedPreferences("Anymate", Context.MODE_MULTI_PROCESS);
        prefsEditor = prefs.edit();
    }

    public void initLogPrefs() {
        // Creates the separate log store; none of the log accessors touch the main settings file.
        logPrefs = getSharedPreferences(logTag + "_Log", Context.MODE_PRIVATE);
        logPrefsEditor = logPrefs.edit();
    }

    public int getLogInt(String key, int defaultValue) {
        if (logPrefs == null)
            initLogPrefs();

        return logPrefs.getInt(key, defaultValue);
    }

    public String getLogString(String key, String defaultValue) {
        if (logPrefs == null)
            initLogPrefs();

        return logPrefs.getString(key, defaultValue);
    }

    public Boolean hasLogKey(String key) {
        if (logPrefs == null)
            initLogPrefs();

        return logPrefs.contains(key);
    }

    public void putLogInt(String key, int data) {
        if (logPrefs == null)
            initLogPrefs();

        logPrefsEditor.putInt(key, data);
        logPrefsEditor.commit();
    }

    public void putLogString(String key, String data) {
        if (logPrefs == null)
            initLogPrefs();

        logPrefsEditor.putString(key, data);
        logPrefsEditor.commit();
    }

    public void removeLogKey(String key) {
        if (logPrefs == null)
            initLogPrefs();

        logPrefsEditor.remove(key);
        logPrefsEditor.commit();
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public int getSoundType() {
        return soundType;
    }

    public Boolean getReadyFlag() {
        return readyFlag;
    }

    @SuppressLint("NewApi")
    public void scheduleDailyAlarm() { //인증 시간 알림 (실행)
        // Captures today's date and time fields; the calendar is then reset to 06:00:00 of either
        // today or tomorrow.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(attachedContext, RestartService.class);
        // Action "start" (type 1) together with request code 100 is the combination that
        // isAlarmScheduled(type 1) looks up later.
        intent.setAction(getActionForType(1));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 100, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Seconds since midnight. For example, 07:15:30 gives 26130, which is at least 21600
        // (06:00:00), so the alarm goes to tomorrow. Calendar is lenient, so date + 1 on the last
        // day of a month rolls into the next month.
        int now = hour * 60 * 60 + minute * 60 + second;
        if (now >= 60 * 60 * 6) {
            //오전 06시 이후
            calendar.set(year, month, (date + 1), 6, 0, 0);
        } else if (now < 60 * 60 * 6) {
            //오전 06시 이전
            calendar.set(year, month, date, 6, 0, 0);
        }
        // The old PendingIntent and any alarm tied to it are cancelled. A new one is then built
        // because a cancelled PendingIntent can no longer be used for scheduling.
        if (alarmManager != null) {
            if (pendingIntent != null) {
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);
                pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 100, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            // The alarm API depends on the OS level: API 23+ uses setExactAndAllowWhileIdle or
            // setAlarmClock (chosen by useExactAlarm), API 19-22 uses setExact, and older releases
            // use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (useExactAlarm) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else {
                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent);
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            }
        }
    }

    /**
     * Reads a stored JSON value of the form {"date":"yyyyMMdd","workingDay":bool}. The stored flag
     * is returned only when its date equals today's date.
     */
    public boolean isWorkingDay() {
        try {
            String key = "workingDay";
            String value = getPreferenceString(key, null);
            if (StringUtils.isEmpty(value)) {
                return true; // 저장된 값이 없으면 기본적으로 출근으로 간주
            }
            // Malformed JSON or a missing field throws and is caught, and then the method falls
            // through to the default of true.
            JSONObject wdObj = new JSONObject(value);
            String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
            if (wdObj.getString("date").equals(today)) {
                return wdObj.getBoolean("workingDay");
            }
        } catch (Exception e) {
        }
        return true; // 오늘 날짜의 값이 없으면 기본적으로 출근으로 간주
    }

    /**
     * The current time is compared as a six-digit HHmmss integer. For example, 07:15:30 becomes
     * 71530, which lies between 60000 (06:00:00) and 180000 (18:00:00) inclusive, so the result is
     * true.
     */
    public boolean isBeaconTime() {
        //비콘 발송 시간 체크
        int now = Integer.parseInt(new SimpleDateFormat("HHmmss", Locale.KOREA).format(new Date())); //현재 시간 (HHmmss)
        int beaconEnd = 180000; //비콘 감시 종료 시간 (HHmmss)
        int beaconStart = 60000; //비콘 감시 시작 시간 (HHmmss)
        return now >= beaconStart && now <= beaconEnd;
    }

    /**
     * Encodes with UTF-8, so "a b&c" gives "a+b%26c". Any exception, such as one from a null
     * argument, produces an empty string instead.
     */
    public String urlEncode(String data) {
        String encodeString = "";
        try {
            encodeString = URLEncoder.encode(data, "UTF-8");
        } catch (Exception e) {
        }
        return encodeString;
    }

    /**
     * Reverses urlEncode. An invalid escape such as "%ZZ" throws IllegalArgumentException, which
     * is caught, and the method returns "".
     */
    public String urlDecode(String data) {
        String decodeString = "";
        try {
            decodeString = URLDecoder.decode(data, "UTF-8");
        } catch (Exception e) {
        }
        return decodeString;
    }

    public void setPushUrl(String url) {
        pushUrl = url;
    }

    public void setSoundType(int type) {
        soundType = type;
    }

    public void setReadyFlag(Boolean flag) {
        readyFlag = flag;
    }

    // 인터넷(Wifi, Mobile 데이터) 연결 유무 체크
    public boolean isInternetAvailable() {
        // The probe runs on its own thread, but join() blocks the caller until the probe finishes.
        // It should therefore be called off the UI thread, as checkNetwork does. An interrupt
        // during join yields false.
        InternetCheckThread thread = new InternetCheckThread("http://clients3.google.com/generate_204");
        thread.start();

        try {
            thread.join();
            return thread.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean state) {
        active = state;
    }

    /**
     * Starts a fresh task at the launcher activity, then System.exit(0) ends the current process,
     * so nothing after this call runs.
     */
    public void restartApp(Context context) {
        Intent restartIntent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        context.startActivity(restartIntent);
        System.exit(0);
    }

    public void checkNetwork(final Context context) {
        // The network type is read on the calling thread. The worker thread only uses it to decide
        // whether a network probe is needed.
        final String netType = getNetworkType();
        // Wifi 는 네트워크 요청으로 확인하므로 UI 스레드를 막지 않도록 별도 스레드에서 확인하고, 안내는 UI 스레드에서 띄운다.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wi-Fi is verified with a real request. A mobile connection counts as available
                // without a probe, and "NONE" counts as unavailable.
                boolean availableFlag = netType.equals("WIFI") ? isInternetAvailable() : !netType.equals("NONE");

                if (!availableFlag) {
                    final String alertMsg = getResources().getString(R.string.ERRORMSG_IOException);
                    // Toast must be shown from a Looper thread, so the message is posted to the
                    // main looper rather than shown on the worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showToastWithDuration(context, alertMsg, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns "WIFI" or "MOBILE" for those active network types. It returns "NONE" when there is
     * no active network, when the type is something else such as Ethernet, or when the lookup
     * throws a NullPointerException.
     */
    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return "MOBILE";
                }
            }
        } catch (NullPointerException ignored) {
        }

        return "NONE";
    }

    public void setAttachedContext(Context context) {
        attachedContext = context;
    }

    public Context getAttachedContext() {
        return attachedContext;
    }

    public void setStateFlag(Boolean flag) {
        stateFlag = flag;
    }

    public Boolean getStateFlag() {
        return stateFlag;
    }

    /**
     * Skips silently when context is null. showToastWithDuration has no such check, so its caller
     * must pass a non-null context.
     */
    public void showToast(Context context, String message) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastWithDuration(Context context, String message, int length) {
        Toast.makeText(context, message, length).show();
    }

    public void setBeaconMode(int mode) {
        beaconMode = mode;
    }

    public int getBeaconMode() {
        return beaconMode;
    }

    /**
     * Hides the soft keyboard for the windows of both fields. A null field causes a
     * NullPointerException, which is caught and ignored.
     */
    public void hideKeyboard(EditText firstEdit, EditText secondEdit) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(firstEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(secondEdit.getWindowToken(), 0);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Checks only the single top task from getRunningTasks(1). It matches when that task's top
     * activity package contains this app's package name.
     */
    @SuppressWarnings("deprecation")
    public boolean isAppForeground() {
        boolean isForeground = false;
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (task.topActivity.getPackageName().contains(getPackageName())) {
                    isForeground = true;
                }
            }
        } catch (NullPointerException ignored) {
        }

        return isForeground;
    }

    /**
     * Sends the launcher badge broadcast with this package, its launcher activity class (possibly
     * null) and the count. Only launchers that listen for this action react to it.
     */
    public void updateBadgeCount(final int badgeCount) {
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        badgeIntent.putExtra("badge_count_class_name", getLauncherActivityName());
        badgeIntent.putExtra("badge_count", badgeCount);

        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in apps that are
        // in the stopped state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            badgeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        sendBroadcast(badgeIntent);
    }

    /**
     * Scans all MAIN/LAUNCHER activities on the device and returns the class name of the first one
     * belonging to this package, or null if none does.
     */
    public String getLauncherActivityName() {
        final PackageManager pm = getPackageManager();
        final Intent baseIntent = new Intent(Intent.ACTION_MAIN);
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> launcherActivities = pm.queryIntentActivities(baseIntent, 0);

        for (ResolveInfo item : launcherActivities) {
            if (getPackageName().equals(item.activityInfo.packageName)) {
                return item.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Turns an object that maps code to name into parallel arrays in key iteration order. For
     * example, {"A1":"Alpha","B2":"Beta"} gives {"code":["A1","B2"],"name":["Alpha","Beta"]}.
     */
    public JSONObject parseCompanyList(String jsonResult) {
        JSONArray compCodeArray = new JSONArray();
        JSONArray compNameArray = new JSONArray();
        JSONObject compObject = new JSONObject();

        try {
            JSONObject jParentObj = new JSONObject(jsonResult);

            int comp_lengths = jParentObj.length();

            Iterator<String> itr = jParentObj.keys();

            while (itr.hasNext()) {
                String comp_code = itr.next();
                compCodeArray.put(comp_code);
                compNameArray.put(jParentObj.getString(comp_code));

                // When the object has exactly one entry, that company is saved as the selection at
                // index 0. With two or more entries nothing is saved here.
                if (comp_lengths <= 1) { //소속 회사가 1개일 경우 바로 선택된 회사로 저장
                    putPreferenceString("comp_code", comp_code);
                    putPreferenceString("comp_name", jParentObj.getString(comp_code));

                    putPreferenceInt("selected_compListNum", 0);
                }
            }
            // The arrays are attached only after the loop finishes. Any JSONException therefore
            // leaves compObject as an empty {}, while {} as input gives empty arrays.
            compObject.put("code", compCodeArray);
            compObject.put("name", compNameArray);
        } catch (JSONException e) {
        }
        return compObject;
    }

    /**
     * Builds a query string by joining encoded name=value pairs with "&". For example, (id, "a b")
     * and (x, "1&2") give "id=a+b&x=1%262". On an exception, the pairs appended so far are
     * returned.
     */
    public String encodeParams(List<? extends NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int idx = 0; idx < pairs.size(); idx++) {
                String paramname = pairs.get(idx).getName();
                String paramvalue = pairs.get(idx).getValue();
                paramname = URLEncoder.encode(paramname, "UTF-8");
                paramvalue = URLEncoder.encode(paramvalue, "UTF-8");
                sb.append(paramname + "=" + paramvalue);
                if (idx < pairs.size() - 1)
                    sb.append("&");
            }
        } catch (Exception e) {
            Log.d("test", "mSingleton webservice_encodeString error " + e.toString());
            e.printStackTrace();
        }
        return sb.toString();
    }

    public String getLocalIpAddress() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // WifiManager reports the IPv4 address as an int whose lowest byte is the first octet. On
        // a little-endian device, reverseBytes moves that octet to the top so the bytes come out
        // in network order.
        int ip = wifiMgr.getConnectionInfo().getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            ipAddressString = null;
        }

        return ipAddressString;
    }

    public String readEncryptedAsset() {
        String assetValue = null;
        try {
            // AssetManager.openFd works only on assets stored uncompressed in the APK. The whole
            // file is read into memory in 1 KB chunks.
            FileInputStream inputStream = this.getAssets().openFd("ralnoro").createInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;

            while ((n = inputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, n);
            }

            inputStream.close();

            // The key comes from createAesKey. If that returns null, cipher.init throws, and the
            // method returns null just as it does for any read, Base64 or decryption failure.
            Cipher cipher = Cipher.getInstance("AES");
            SecretKey secretKey = createAesKey();

            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            String assetText = byteArrayOutputStream.toString();
            // The asset content is treated as Base64 text, decoded to the ciphertext, decrypted,
            // and read back as a UTF-8 string.
            byte[] assetText64 = Base64.decode(assetText, Base64.DEFAULT);
            assetValue = new String(cipher.doFinal(assetText64), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return assetValue;
    }

    /**
     * Derives a 32-byte AES key by hashing the first signing certificate with SHA-256. A build
     * signed with another certificate derives a different key, so readEncryptedAsset fails for it.
     */
    private SecretKey createAesKey() {
        SecretKeySpec secretKeySpec = null;
        try {
            Signature[] sigs = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (sigs.length > 0) {
                Signature sig = sigs[0];

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(sig.toByteArray());

                secretKeySpec = new SecretKeySpec(md.digest(), "AES");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secretKeySpec;
    }

    /**
     * Below API 26 the service is looked up by name and cast; otherwise the class-based
     * getSystemService lookup is used.
     */
    public NotificationManager getNotificationManager() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? (NotificationManager) getSystemService(NOTIFICATION_SERVICE) : getSystemService(NotificationManager.class);
    }

    /**
     * Builds a Korean message that names the denied permission and the app and says the app has
     * closed. It is shown through showToast, which ignores a null context.
     */
    public void showPermissionDeniedToast(Context context, String permissionName) {
        String errorMsg = "[" + permissionName + "] 권한 획득 실패\n\n" +
                "승인되지 않은 권한으로 인하여 " + getResources().getString(R.string.app_name) + "가 종료되었습니다.";
        showToast(context, errorMsg);
    }

    /**
     * Does nothing below API 26. It uses whatever channelGroupId and channelGroupName hold at the
     * time of the call.
     */
    public void createChannelGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup group = new NotificationChannelGroup(channelGroupId, channelGroupName);
            getNotificationManager().createNotificationChannelGroup(group);
        }
    }

    /**
     * Returns null below API 26. On newer releases it returns an unregistered channel in
     * channelGroupId with cyan lights, private lockscreen visibility and the given badge setting.
     */
    private NotificationChannel buildChannel(String channelId, String name, int importance, String description, boolean isLED, boolean isShowBadge) {
        NotificationChannel notiChannel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notiChannel = new NotificationChannel(channelId, name, importance);
            notiChannel.setDescription(description);
            notiChannel.setGroup(channelGroupId);
            notiChannel.enableLights(isLED);
            notiChannel.setLightColor(Color.CYAN);
            notiChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notiChannel.setShowBadge(isShowBadge);
        } else
            notiChannel = null;
        return notiChannel;
    }

    /**
     * Registers the low-noise beacon channel on API 26+ with minimum importance, no lights and no
     * badge. Any exception is swallowed.
     */
    public void createBeaconChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Notification channel 설정
                CharSequence name;
                name = DeviceUtils.CHANNEL_NAME_BEACON;

                String description = getString(R.string.channelBeaconDescription);
                int importance = NotificationManager.IMPORTANCE_MIN;

                NotificationChannel mChannel = new NotificationChannel(DeviceUtils.CHANNEL_BEACON, name, importance);
                mChannel.setDescription(description);

                mChannel.enableLights(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mChannel.setShowBadge(false);

                NotificationManager notificationManager = getNotificationManager();
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the channel whose ID was last saved by createNormalChannel, falling back to
     * DeviceUtils.CHANNEL_ID_DEFAULT, and sets ChannelDeleteCheck so the next createNormalChannel
     * call builds a new one.
     */
    public void deleteNormalChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getNotificationManager();
                notificationManager.deleteNotificationChannel(getPreferenceString("RecentlyNormalNotificationChannelID", DeviceUtils.CHANNEL_ID_DEFAULT)); //최신 Channel ID 삭제
                putPreferenceBoolean("ChannelDeleteCheck", true); //채널 삭제 확인
            }
        } catch (Exception ignored) {
        }
    }

    public void createNormalChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // ChannelDeleteCheck defaults to true, so the first call creates a channel. After
                // that, a new channel is built only after deleteNormalChannel has set the flag
                // again.
                if (getPreferenceBoolean("ChannelDeleteCheck", true)) { //채널이 삭제되어야 채널 생성 (이 if문 타지 않으면 채널 생성 안됨.
                    putPreferenceBoolean("ChannelDeleteCheck", false); //채널이 생성되었음을 표시
                    //Notification channel 설정
                    CharSequence name;
                    name = DeviceUtils.CHANNEL_NAME_GENERAL;
                    String description = getString(R.string.channelNormalDescription);
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    // Android ignores sound and vibration changes on an existing channel ID, so
                    // every build uses a new ID taken from the milliseconds since boot. That ID is
                    // written into the shared static DeviceUtils.CHANNEL_ID_DEFAULT and persisted
                    // for later deletion.
                    DeviceUtils.CHANNEL_ID_DEFAULT = String.valueOf(SystemClock.elapsedRealtime()); //매번 새 Channel ID 생성
                    putPreferenceString("RecentlyNormalNotificationChannelID", DeviceUtils.CHANNEL_ID_DEFAULT); //최신 Channel ID 저장.

                    NotificationChannel mChannel = new NotificationChannel(DeviceUtils.CHANNEL_ID_DEFAULT, name, importance);
                    mChannel.setDescription(description);

                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.CYAN);

                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    mChannel.setShowBadge(true);

                    // When push_select is false, vibration and sound are left at the channel
                    // defaults.
                    if (getPreferenceBoolean("push_select", true)) {

                        if (getPreferenceBoolean("push_vibrate", true))
                            mChannel.enableVibration(true);
                        else
                            mChannel.enableVibration(false);

                        // push_sound off sets a null sound and null attributes, which makes the
                        // channel silent. push_sound_type 1 picks the bundled raw tone, and any
                        // other value picks the system default notification sound.
                        if (getPreferenceBoolean("push_sound", true)) {
                            AudioAttributes audioAttributes;
                            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                            //defaultUri: Android 시스템에서 기본적으로 제공하는 알림음을 의미한다.
                            Uri defaultUri;
                            //customUri: Anymate push_sound_type 설정에서 지정할 수 있는 custom ringtone을 의미한다.
                            Uri customUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.boring);


                            if (getPreferenceInt("push_sound_type", 0) == 1) {
                                defaultUri = customUri;
                            } else { //그 외의 값은 시스템 기본 알림음 사용
                                defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                            }

                            mChannel.setSound(defaultUri, audioAttributes);

                        } else
                            mChannel.setSound(null, null); //음소거일때는 둘다 null

                    }

                    NotificationManager notificationManager = getNotificationManager();
                    notificationManager.createNotificationChannel(mChannel); //Channel 등록
                }


            }
        } catch (
                Exception e) {
        }

    }

    public Uri getFileUri(Context context, File file) {
        Uri fileUri = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                fileUri = FileProvider.getUriForFile(context, "com.ralnoro.anymate.provider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
        } catch (Exception ignored) {
        }

        return fileUri;
    }

    /**
     * Grants read and write access on uri to the package of every activity that can handle intent.
     * It returns null when no activity resolves; otherwise it adds the grant flags to the same
     * intent and returns it.
     */
    public Intent grantUriPermissions(Context context, Intent intent, Uri uri) {
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;

            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        if (resInfoList.size() == 0) {
            return null;
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    /**
     * Shows the TedPermission request with the app's denied-dialog texts, and the result goes to
     * permissionListener.
     */
    public void requestPermissions(Context context, PermissionListener permissionListener, String... permissions) {
        TedPermission.create()
                .setDeniedTitle(R.string.permission_denied_title)
                .setDeniedMessage(R.string.permission_denied_msg)
                .setPermissions(permissions)
                .setPermissionListener(permissionListener)
                .check();
    }

    public int getPushRequestCode() {
        return pushRequestCode;
    }

    public void setPushRequestCode(int requestCode) {
        pushRequestCode = requestCode;
    }

    /**
     * Reports whether a PendingIntent equal to the one used to schedule an alarm of this type
     * still exists. Type 0 uses code 200 with the stop action, type 1 uses code 100 with the start
     * action, and type 2 uses code 300 with the restart action.
     */
    public boolean isAlarmScheduled(Context context, int type) {
        // check if already exists (if PendingIntent is not Null, then it exists)
        boolean isScheduled;
        // alarm type에 따른 requestCode
        int requestCode = 0;
        // alarm type에 따른 description
        String message = "";
        switch (type) {
            case 0:
                requestCode = 200;
                message = "18시";
                break;
            case 1:
                requestCode = 100;
                message = "06시";
                break;
            case 2:
                requestCode = 300;
                message = "재시작";
                break;
            default:
                break;
        }

        // alarm type에 따른 Intent 생성 (06시·18시 알람은 RestartService 를 지정해 등록된다)
        Intent intent = new Intent(getActionForType(type));
        // Intent matching compares action and component, so the 06:00 and 18:00 lookups must name
        // RestartService exactly as scheduling does. Type 2 is matched without a component.
        if (type != 2) {
            intent.setClass(getApplicationContext(), RestartService.class);
        }

        // FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates a
        // new one. An unknown type looks up request code 0 with an empty action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);

        if (pendingIntent != null) {
            isScheduled = true;
        } else {
            isScheduled = false;
        }
        return isScheduled;
    }

    /**
     * Maps an alarm type to its broadcast action, and any other value maps to "".
     */
    public String getActionForType(int type) {
        switch (type) {
            case 0:
                return stopBeaconAction;
            case 1:
                return startBeaconAction;
            case 2:
                return restartBeaconAction;
            default:
                return "";
        }
    }

    public void computePortraitHeight() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int tier = 0;
        // Heights are snapped to buckets: 960 is tier 1, 961-1280 is tier 2 (1280), and 1600-1920
        // is tier 3 (1920). Every other height, including 800 and the 1281-1599 gap, uses 800 at
        // tier 0.
        if (display.getHeight() != 800) {
            if (display.getHeight() == 960) {
                tier = 1;
                portraitHeight = 960;
            } else if (display.getHeight() >= 960 && display.getHeight() <= 1280) {
                tier = 2;
                portraitHeight = 1280;
            } else if (display.getHeight() >= 1600 && display.getHeight() <= 1920) {
                tier = 3;
                portraitHeight = 1920;
            } else {
                portraitHeight = 800;
            }
        } else {
            portraitHeight = 800;
        }
        // Scales the bucket by 9 × (100 − 9·tier) / 10000 with integer division, then adds 10. For
        // example, 1280 at tier 2 gives 1280·9·82/10000 = 94, plus 10 = 104, and 800 at tier 0
        // gives 82.
        portraitHeight = portraitHeight * 9 * (100 - (tier * 10) + tier) / 10000 + 10;
        putPreferenceInt("portrait_height", portraitHeight);
    }

    /**
     * Appends an entry only when both beaconLogEnabled and the stored "beacon" flag are true.
     */
    public void writeDebugLog(String message) {
        if (beaconLogEnabled && getPreferenceBoolean("beacon", false)) {
            if (prefs == null) {
                initPrefs();
            }
            int hour = Integer.parseInt(new SimpleDateFormat("HH", Locale.KOREA).format(new Date()));
            int minute = Integer.parseInt(new SimpleDateFormat("mm", Locale.KOREA).format(new Date()));
            int second = Integer.parseInt(new SimpleDateFormat("ss", Locale.KOREA).format(new Date()));
            String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());

            //현재 비콘 디버그 가져오기
            int DebugCount = getPreferenceInt("DebugCount", -1);

            //비콘 디버그 쌓기
            DebugCount++; //비콘 디버그의 개수 늘리기 // 숫자가 0부터 시작
            // DebugCount starts at −1 when absent, so the first entry is "Debug0". Keys only ever
            // grow, and deleteOldLogs does not renumber them.
            String Debugkey = "Debug" + Integer.toString(DebugCount); //Debug0
            // The entry must start with the yyyyMMdd date followed by a space, because
            // deleteOldLogs reads that first token to decide whether to delete the entry.
            String logEntry = today + " " + ((hour < 10) ? "0" + String.valueOf(hour) : String.valueOf(hour))
                    + ":" + ((minute < 10) ? "0" + String.valueOf(minute) : String.valueOf(minute))
                    + ":" + ((second < 10) ? "0" + String.valueOf(second) : String.valueOf(second))
                    + " - " + DebugLog.formatWithTimestamp("# " + message)
                    + " - [BeaconService 동작 : " + isBeaconServiceRunning() + "]";
            putPreferenceString(Debugkey, logEntry);

            //비콘 디버그 개수 저장
            putPreferenceInt("DebugCount", DebugCount);
        }
    }


    /**
     * Scans the running services for this app's BeaconService class by its fully qualified name.
     */
    public boolean isBeaconServiceRunning() {
        boolean running = false;
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BeaconService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                running = true;
            }
        }

        return running;
    }


    public void deleteOldLogs() {
        Calendar cal = Calendar.getInstance();
        // Sets the cutoff to 00:00 seven days ago; lenient Calendar rolls a negative day back into
        // the previous month. For example, if today is day 10, the cutoff is day 3.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) - 7, 0, 0, 0); // 7일 전 날짜까지 비콘 디버그 유지
        // Formats the cutoff as a zero-padded yyyyMMdd string so that its integer form compares in
        // date order with the entry prefixes.
        String baseDate = Integer.toString(cal.get(Calendar.YEAR))
                + ((cal.get(Calendar.MONTH) + 1 < 10) ? "0" + Integer.toString(cal.get(Calendar.MONTH) + 1) : Integer.toString(cal.get(Calendar.MONTH) + 1))
                + ((cal.get(Calendar.DATE) < 10) ? "0" + Integer.toString(cal.get(Calendar.DATE)) : Integer.toString(cal.get(Calendar.DATE)));
        int i = 0;
        //현재 비콘 디버그 가져오기
        int DebugCount = getPreferenceInt("DebugCount", -1);

        boolean done = false;

        // Walks Debug0, Debug1 and onward, deleting entries dated on or before the cutoff. Entries
        // are assumed to be in date order, so the first newer entry ends the scan.
        while (!done) {
            String key = "Debug" + Integer.toString(i); //Debug0

            if (hasPreference(key)) {
                String dateTime = getPreferenceString(key, null);
                String[] splitDate = dateTime.split(" ");

                // An entry dated day 3 is removed when the cutoff is day 3, because only a
                // strictly later date stops the loop.
                if (Integer.parseInt(splitDate[0]) > Integer.parseInt(baseDate)) {
                    done = true;
                } else {
                    removePreference(key);
                    i++;
                }
            } else {
                // Missing keys, for example ones already deleted, are skipped until the index
                // reaches the stored DebugCount, and then the method returns.
                if (i >= DebugCount) {
                    return;
                } else
                    i++;
            }
        }
    }

}
