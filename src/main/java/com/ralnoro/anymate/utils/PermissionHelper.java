/*
 * Runs a runtime permission request through TedPermission and reports the outcome to a single
 * PermissionCallback, together with the request id and data given when the request was made. The
 * request stores id and data in fields that the shared listener reads when the result arrives, so
 * a second request made before the first answers overwrites them. On denial, describePermissions
 * turns the denied permission names into a comma-separated string of Korean labels.
 */
package com.ralnoro.anymate.utils;

import android.content.Context;
import android.os.Build;

import com.ralnoro.anymate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.List;

public class PermissionHelper {
    String requestId = null;
    String requestData = null;
    Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Must be set before requestPermissions, since both listener methods call it without a null
     * check.
     */
    public PermissionCallback callback;

    PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // A granted result carries null as the denied label.
            callback.onPermissionResult(true,
                    requestId,
                    requestData,
                    null);
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            String deniedLabels = describePermissions(deniedPermissions);

            callback.onPermissionResult(false,
                    requestId,
                    requestData,
                    deniedLabels);
        }
    };

    public boolean requestPermissions(String requestId, String requestData, String... permissions) {
        // Below API 23 no request is made, no callback fires and false is returned, as permissions
        // are granted at install there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestId = requestId;
            this.requestData = requestData;

            TedPermission.create()
                    .setDeniedTitle(R.string.permission_denied_title)
                    .setDeniedMessage(R.string.permission_denied_msg)
                    .setPermissions(permissions)
                    .setPermissionListener(listener)
                    .check();
            return true;
        } else {
            return false;
        }
    }

    public String describePermissions(List<String> deniedPermissions) {
        String result = "";

        try {
            // Each label is appended with a trailing comma, and a substring check on the text
            // built so far keeps each category to at most one label.
            String array = "";
            for (int i = 0; i < deniedPermissions.size(); ++i) {
                String p = deniedPermissions.get(i);
                // Checks run in this order and the first match wins, e.g. RECORD_AUDIO maps to the
                // microphone label and READ_PHONE_STATE to the phone label.
                if (p.lastIndexOf("CAMERA") > -1) {
                    if (array.lastIndexOf(DeviceUtils.LABEL_CAMERA) != -1)
                        continue;
                    else
                        array += DeviceUtils.LABEL_CAMERA;
                } else if (p.lastIndexOf("CONTACTS") > -1) {
                    if (array.lastIndexOf(DeviceUtils.LABEL_CONTACTS) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_CONTACTS_ALT) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_CONTACTS_ALT2) != -1
                    )
                        continue;
                    else
                        array += DeviceUtils.LABEL_CONTACTS;
                } else if (p.lastIndexOf("LOCATION") > -1) {
                    if (array.lastIndexOf(DeviceUtils.LABEL_LOCATION) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_LOCATION_ALT) != -1
                    )
                        continue;
                    else
                        array += DeviceUtils.LABEL_LOCATION;
                } else if (p.lastIndexOf("AUDIO") > -1) {
                    if (array.lastIndexOf(DeviceUtils.LABEL_MICROPHONE) != -1)
                        continue;
                    else
                        array += DeviceUtils.LABEL_MICROPHONE;
                } else if (p.lastIndexOf("PHONE") > -1) {
                    if (array.lastIndexOf(DeviceUtils.LABEL_PHONE) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_PHONE_ALT) != -1
                    )
                        continue;
                    else
                        array += DeviceUtils.LABEL_PHONE;
                } else if (p.lastIndexOf("SMS") > -1 || p.lastIndexOf("MMS") > -1) {
                    // SMS and MMS permissions share one label, so RECEIVE_MMS after SEND_SMS adds
                    // nothing.
                    if (array.lastIndexOf(DeviceUtils.LABEL_SMS) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_SMS_ALT) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_SMS_ALT2) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_SMS_ALT3) != -1
                    )
                        continue;
                    else
                        array += DeviceUtils.LABEL_SMS;
                } else if (p.lastIndexOf("EXTERNAL_STORAGE") > -1) {
                    if (array.lastIndexOf(DeviceUtils.LABEL_STORAGE) != -1 ||
                            array.lastIndexOf(DeviceUtils.LABEL_STORAGE_ALT) != -1
                    )
                        continue;
                    else
                        array += DeviceUtils.LABEL_STORAGE;
                } else {
                    // A permission that matches no category adds neither a label nor a comma.
                    continue;
                }

                array += ",";
            }
            if (array.length() > 0) {
                // Drops the final comma: [CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION]
                // yields "카메라,위치".
                array = array.substring(0, array.length() - 1);
            }
            result = array;
        } catch (Exception e) {
        }

        // An empty or null list, or any exception, yields an empty string, since result is
        // assigned only after the loop.
        return result;
    }

    /**
     * Receives whether access was allowed, the request's id and data, and the denied labels, which
     * are null when allowed.
     */
    public interface PermissionCallback {
        void onPermissionResult(boolean allowed, String requestId, String requestData, String deniedPermissionsLabel);
    }
}
