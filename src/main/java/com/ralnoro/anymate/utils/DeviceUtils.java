/*
 * Holds the shared constants of the utils package: string identifiers, page and network names,
 * Korean permission labels, notification channel and id values, request keys exposed through
 * getters, and public external storage paths. Most fields are static final strings, but the
 * channel, id and path fields are plain static and can be reassigned at runtime. The path fields
 * are computed when the class is first initialized, so the first touch of any member, such as
 * CHANNEL_BEACON in BeaconStartService, queries Environment for every directory.
 */
package com.ralnoro.anymate.utils;

import android.os.Environment;

import java.io.File;

public class DeviceUtils {
    /**
     * Each WEBBROWSER_ value is the same text as its constant's name.
     */
    public static final String WEBBROWSER_TEL = "WEBBROWSER_TEL";
    public static final String WEBBROWSER_CROP = "WEBBROWSER_CROP";
    public static final String WEBBROWSER_FILEUPLOAD = "WEBBROWSER_FILEUPLOAD";
    public static final String WEBBROWSER_MEDIARECODER = "WEBBROWSER_MEDIARECODER";
    public static final String WEBBROWSER_GALLERY = "WEBBROWSER_GALLERY";
    public static final String WEBBROWSER_MAP = "WEBBROWSER_MAP";
    public static final String WEBBROWSER_IMAGEVIEWER = "WEBBROWSER_IMAGEVIEWER";
    public static final String WEBBROWSER_CAM = "WEBBROWSER_CAM";
    public static final String WEBBROWSER_FLASHLIGHT = "WEBBROWSER_FLASHLIGHT";
    public static final String WEBBROWSER_URL = "WEBBROWSER_URL";
    public static final String WEBBROWSER_SPEECH = "WEBBROWSER_SPEECH";
    public static final String WEBBROWSER_BARCODE = "WEBBROWSER_BARCODE";
    public static final String WEBBROWSER_SIGN = "WEBBROWSER_SIGN";
    public static final String WEBBROWSER_USRINFO = "WEBBROWSER_USRINFO";
    public static final String WEBBROWSER_DVCINFO = "WEBBROWSER_DVCINFO";
    public static final String WEBBROWSER_GPS = "WEBBROWSER_GPS";
    public static final String WEBBROWSER_FILELIST = "WEBBROWSER_FILELIST";

    public static final String PAGE_INTRO = "INTRO";
    public static final String PAGE_LOGIN = "LOGIN";

    public static final String NETWORK_WIFI = "WIFI";
    public static final String NETWORK_MOBILE = "MOBILE";
    public static final String NETWORK_NONE = "NONE";

    /**
     * PermissionHelper.describePermissions joins these labels into its denied-permission text;
     * each ALT variant holds the same text as its base label, so its extra duplicate check matches
     * the same substring.
     */
    public static final String LABEL_CAMERA = "카메라";
    public static final String LABEL_CONTACTS = "주소록";
    public static final String LABEL_CONTACTS_ALT = "주소록";
    public static final String LABEL_CONTACTS_ALT2 = "주소록";
    public static final String LABEL_LOCATION = "위치";
    public static final String LABEL_LOCATION_ALT = "위치";
    public static final String LABEL_MICROPHONE = "마이크";
    public static final String LABEL_PHONE = "전화";
    public static final String LABEL_PHONE_ALT = "전화";
    public static final String LABEL_SMS = "SMS";
    public static final String LABEL_SMS_ALT = "SMS";
    public static final String LABEL_SMS_ALT2 = "SMS";
    public static final String LABEL_SMS_ALT3 = "SMS";
    public static final String LABEL_STORAGE = "저장공간";
    public static final String LABEL_STORAGE_ALT = "저장공간";

    /**
     * 연결 확인용 URL
     */
    public static final String CONNECTIVITY_CHECK_URL = "http://clients3.google.com/generate_204";

    /**
     * These fields are not final, so code anywhere can reassign the channel ids and names, and
     * every later reader sees the change.
     */
    public static String CHANNEL_ID_DEFAULT = "1001";
    public static String CHANNEL_NAME_GENERAL = "일반";

    /**
     * BeaconStartService builds its foreground notification on this channel, so on API 26 and
     * later the channel must exist before that service starts.
     */
    public static String CHANNEL_BEACON = "channel_beacon";
    public static String CHANNEL_NAME_BEACON = "비콘";

    public static int NOTIFICATION_ID_BEACON = 1111;
    public static int NOTIFICATION_ID_SECOND = 1112;
    public static int NOTIFICATION_ID_THIRD = 1113;
    public static int NOTIFICATION_ID_FOREGROUND = 2222;
    public static int notificationTypeWork = 1;
    /**
     * notificationId starts as NOTIFICATION_ID_THIRD (1113) and can likewise be reassigned.
     */
    public static int notificationId = NOTIFICATION_ID_THIRD;

    /**
     * These request keys are package-private, so code outside the package reads them only through
     * the getters below.
     */
    static final String KEY_LOGIN = "login";
    static final String KEY_SET_DEVICE = "set_device";
    static final String KEY_GET_COMP_ARRAY = "get_comp_array";
    static final String KEY_GET_VERSION = "get_version";
    static final String KEY_GET_BEACON = "getBeacon";
    static final String KEY_GET_BADGE_TYPE = "getBadgeType";

    /**
     * KEY_URL and KEY_PORT are private, so getKeyUrl and getKeyPort are the only way to read them.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_PORT = "port";
    private static String NOTIFICATION_GROUP = "com.ralnoro.anymate_Notification_Group";

    public static String CHANNEL_FILEDOWNLOAD = "channel_filedownload";
    public static String CHANNEL_NAME_FILEDOWNLOAD = "파일다운로드";

    /**
     * Gives read access to NOTIFICATION_GROUP; because the field is private, it cannot be
     * reassigned from outside even though it is not final.
     */
    public static String getNotificationGroup() {
        return NOTIFICATION_GROUP;
    }

    public static String getKeyPort() {
        return KEY_PORT;
    }

    public static String getKeyUrl() {
        return KEY_URL;
    }

    public static String getKeyBadgeType() {
        return KEY_GET_BADGE_TYPE;
    }

    public static String getKeyBeacon() {
        return KEY_GET_BEACON;
    }

    public static String getKeyCompArray() {
        return KEY_GET_COMP_ARRAY;
    }

    public static String getKeyVersion() {
        return KEY_GET_VERSION;
    }

    public static String getKeyLogin() {
        return KEY_LOGIN;
    }

    public static String getKeySetDevice() {
        return KEY_SET_DEVICE;
    }

    /**
     * Each directory path ends with File.separator, so a file name can be appended directly, e.g.
     * PATH_DOWNLOADS + "a.pdf".
     */
    public static String PATH_ALARMS = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_ALARMS) + File.separator;

    public static String PATH_DCIM = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM) + File.separator;

    public static String PATH_DOCUMENTS = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS) + File.separator;

    public static String PATH_DOWNLOADS = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS) + File.separator;

    public static String PATH_MOVIES = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MOVIES) + File.separator;

    public static String PATH_MUSIC = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC) + File.separator;

    public static String PATH_NOTIFICATIONS = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_NOTIFICATIONS) + File.separator;

    public static String PATH_PICTURES = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES) + File.separator;

    public static String PATH_PODCASTS = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PODCASTS) + File.separator;

    public static String PATH_RINGTONES = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_RINGTONES) + File.separator;

}
