/*
 * These tests check PermissionHelper, which hands requests to TedPermission. requestPermissions
 * starts TedPermissionActivity, which asks the system; the test then answers in place of the user.
 * After that the helper's callback receives the result flag, the request id, the data and the
 * labels. On denial, TedPermission shows a dialog, and with LoginActivity as the callback the
 * denied groups appear in a toast and the login screen closes. describePermissions maps
 * permissions to group names in the order each group first appears.
 */
package com.ralnoro.anymate.utils;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.ralnoro.anymate.views.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private final Singleton app = (Singleton) RuntimeEnvironment.getApplication();

    /** The helper starts TedPermissionActivity, which asks the system; returns it after the answer. */
    private TedPermissionActivity ask(PermissionHelper helper, boolean grant, String... perms) {
        // The helper must return true once it has started a request. The test takes the intent it
        // started and builds the activity from that intent.
        assertTrue(helper.requestPermissions("LOGIN", "data", perms));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), started.getComponent().getClassName());
        TedPermissionActivity ted = Robolectric.buildActivity(TedPermissionActivity.class, started).setup().get();
        // Checks that TedPermission asks the system for exactly the permissions given, in the same
        // order.
        assertArrayEquals(perms, shadowOf(ted).getLastRequestedPermission().requestedPermissions);
        // Permissions are granted in the shadow before the result is delivered, so that any later
        // checks see them as granted.
        if (grant) shadowOf(app).grantPermissions(perms);
        int[] results = new int[perms.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Sends back the request code the activity itself used, so that its result handling
        // accepts the answer.
        ted.onRequestPermissionsResult(shadowOf(ted).getLastRequestedPermission().requestCode, perms, results);
        return ted;
    }

    @Test
    public void grantedReachesCallbackWithIdAndData_refusedClosesLogin() {
        // A device creates the manifest's providers at start; Robolectric does it on demand.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.ralnoro.anymate.tedpermissionprovider");
        // Clears any FirebaseApp instances left over from earlier, so that the init provider set
        // up next starts from nothing.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ralnoro.anymate.firebaseinitprovider");
        List<Object> got = new ArrayList<>();
        PermissionHelper helper = new PermissionHelper(app);
        helper.callback = (allowed, id, data, labels) -> got.addAll(Arrays.asList(allowed, id, data, labels));
        assertTrue(ask(helper, true, CAMERA).isFinishing());
        // On a grant the callback receives true, the id "LOGIN", the data "data" and null labels.
        assertEquals(Arrays.asList(true, "LOGIN", "data", null), got);

        // Refused: TedPermission shows its denial dialog; closing it reports the denied groups to LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        helper.callback = login;
        shadowOf(app).clearNextStartedActivities(); // the login screen opened URL setting (no server saved)
        // Three permissions are refused here, and two of them belong to the location group.
        ask(helper, false, READ_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast names each denied group once, so the two location permissions appear as a
        // single group.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[주소록,위치] 권한 획득 실패"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void describePermissionsNamesEachGroupOnce() {
        PermissionHelper helper = new PermissionHelper(app);
        // The input repeats several permissions and includes INTERNET. The output lists seven
        // groups in order of first appearance; for example, WRITE_CONTACTS adds nothing after
        // READ_CONTACTS, and INTERNET adds nothing at all.
        assertEquals("카메라,주소록,위치,마이크,전화,SMS,저장공간", helper.describePermissions(Arrays.asList(
                CAMERA, READ_CONTACTS, WRITE_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                RECORD_AUDIO, READ_PHONE_STATE, CALL_PHONE, SEND_SMS, RECEIVE_MMS, READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO, INTERNET)));
        assertEquals("마이크", helper.describePermissions(Arrays.asList(RECORD_AUDIO)));
        // A list with only unmapped permissions gives an empty string, and so does null.
        assertEquals("", helper.describePermissions(Arrays.asList(INTERNET)));
        assertEquals("", helper.describePermissions(null));
    }
}
