/*
 * These tests run the login and server-address screens against a PortalServer stub, which is
 * started before each test from a properties file and stopped afterwards. The app's preferences
 * carry state from one step to the next: the address, the company list and choice, the token and
 * the login flags. Background requests report back through the main looper, so await idles that
 * looper while it polls. Changing stub properties such as https_only turns the stub's replies into
 * redirects, which lets the tests exercise the error paths.
 */
package com.ralnoro.anymate.views.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ralnoro.anymate.R;
import com.ralnoro.anymate.push.FirebaseMessagingService;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.views.main.MainActivity;
import com.ralnoro.anymate.views.urlsetting.URLSettingActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import portalstub.PortalServer;

/** Start, server address, login, device registration, login settings menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private PortalServer server;
    private Singleton app;

    @Before
    public void setUp() throws Exception {
        // The stub is started with port 0, and server.port() later reads back the port it actually
        // listens on. device-001 is the Android id stored as dvcid after a login; a different id
        // is refused.
        server = PortalServer.start(0, new File("stubs/portal.properties"));
        app = (Singleton) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-001");
        // the host creates the manifest's providers at process start; Robolectric does not
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ralnoro.anymate.firebaseinitprovider");
    }

    @After
    public void tearDown() {
        // serverAddressErrors reassigns this field, so this stops whichever stub was started last.
        server.stop();
    }

    /** Waits up to 10 s for a background task's result, idling the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 polls of 20 ms each give the ten seconds. Idling on each poll lets results posted by
        // background tasks run on the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The address and the port are stored under separate keys, and the address keeps its scheme.
     */
    private void saveServer() {
        app.putPreferenceString("url", "http://127.0.0.1");
        app.putPreferenceString("port", String.valueOf(server.port()));
    }

    private static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Lays the list out first, as a shown dialog would, so the checked items are marked. */
    private static void clickItem(AlertDialog dialog, int index) {
        // Measures and lays out the list at a fixed 480 by 800 size, so that its item views exist
        // before the click.
        ListView list = dialog.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(dialog).clickOnItem(index);
    }

    public static void clickPositive(AlertDialog dialog) {
        // Idling runs whatever the button handler posted, such as starting an activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensUrlSettingWithoutServerAndRestoresSavedLogin() {
        // With no saved address, the login screen sends the user to the address screen.
        LoginActivity first = startLogin();
        assertEquals(URLSettingActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        saveServer();
        app.putPreferenceBoolean("id_save", true);
        app.putPreferenceBoolean("pw_save", true);
        app.putPreferenceString("user_id", "kim");
        app.putPreferenceString("user_pw", "kim1234");
        // With both save flags on, the screen restores the id and password and leaves the password
        // box checked.
        LoginActivity login = startLogin();
        assertEquals("kim", login.inputId.getText().toString());
        assertEquals("kim1234", login.inputPassword.getText().toString());
        assertTrue(login.checkboxPw.isChecked());
    }

    private URLSettingActivity submitAddress(String url, String port) {
        // Each call builds a new address screen, so every submission starts from empty fields.
        URLSettingActivity screen = Robolectric.buildActivity(URLSettingActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_url)).setText(url);
        ((EditText) screen.findViewById(R.id.input_port)).setText(port);
        screen.findViewById(R.id.url_confirm).performClick();
        return screen;
    }

    @Test
    public void serverAddressSavesCompaniesAndChoice() throws Exception {
        URLSettingActivity screen = submitAddress("127.0.0.1", String.valueOf(server.port()));
        // The address is saved only after the company list arrives from the stub in the
        // background.
        await(() -> !app.getPreferenceString("comp_data", "").isEmpty());
        // the request left host names checked as the platform checks them: no certificate, no match
        SSLSession noCertificate = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> { throw new SSLPeerUnverifiedException("none"); });
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", noCertificate));
        // The bare host typed in is saved with http added in front.
        assertEquals("http://127.0.0.1", app.getPreferenceString("url", ""));
        assertEquals(String.valueOf(server.port()), app.getPreferenceString("port", ""));

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(choice, 1);
        clickPositive(choice);
        // Picking the second entry in the company list stores the code C002.
        assertEquals("C002", app.getPreferenceString("comp_code", ""));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverAddressErrors() throws Exception {
        submitAddress("", "");
        // Submitting an empty address and an empty port shows the length error at once, with no
        // request.
        assertEquals(app.getString(R.string.url_urlportlengthError), ShadowToast.getTextOfLatestToast());

        // unreachable: a message, and the saved address is cleared
        int closed = server.port();
        server.stop();
        app.putPreferenceString("url", "old");
        submitAddress("127.0.0.1", String.valueOf(closed));
        await(() -> app.getString(R.string.ERRORMSG_UnknownHostException).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", app.getPreferenceString("url", "x"));

        // no scheme and no port: http and the default port are filled in
        int shown = ShadowToast.shownToastCount();
        submitAddress("127.0.0.1", "");
        assertTrue(ShadowToast.showedToast("http://127.0.0.1:80/m/main/"));
        await(() -> ShadowToast.shownToastCount() > shown + 1);

        // a 301 is retried on https and port 443
        server = PortalServer.start(0, new File("stubs/portal.properties"));
        // With https_only set, the stub answers with a redirect.
        server.data().setProperty("https_only", "Y");
        submitAddress("127.0.0.1", String.valueOf(server.port()));
        // and its failure (nothing listens there) comes in this test, not in the next one's looper
        await(() -> ShadowToast.showedToast("https://127.0.0.1:443/m/main/")
                && app.getString(R.string.ERRORMSG_UnknownHostException).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sets up a saved server, the company C001 and an FCM token, and then submits the given id and
     * password.
     */
    private LoginActivity login(String id, String password) throws Exception {
        saveServer();
        app.putPreferenceString("comp_code", "C001");
        app.putPreferenceString("FCM_ID", "token-1");
        return submitLogin(id, password);
    }

    /** Opens the login screen and submits the id and password. */
    public static LoginActivity submitLogin(String id, String password) {
        LoginActivity login = startLogin();
        login.inputId.setText(id);
        login.inputPassword.setText(password);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // clicks within 600 ms are dropped
        login.loginBtn.performClick();
        return login;
    }

    @Test
    public void loginOpensMainScreen() throws Exception {
        LoginActivity login = login("kim", "kim1234");
        // A successful login finishes the login screen after the background requests complete.
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getPreferenceBoolean("beacon", false));
        // The stored beacon UUID is the stub's value for company C001, the chosen company.
        assertEquals(server.data().getProperty("uuid.C001"), app.getPreferenceString("BEACON_UUID", ""));
        assertTrue(app.getPreferenceBoolean("badgerefresh", false));
        assertEquals("kim", app.getPreferenceString("user_id", ""));
        // The password box starts unchecked, so pw_save becomes false.
        assertFalse(app.getPreferenceBoolean("pw_save", true));
        assertEquals("", app.getPreferenceString("user_pw", "")); // box unchecked: the password is not kept
        assertFalse(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
        assertEquals("device-001", app.getPreferenceString("dvcid", ""));
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        // Empty fields are checked before any request, so the toast is already showing without
        // waiting.
        login("", "");
        assertEquals(app.getString(R.string.login_idpw_empty), ShadowToast.getTextOfLatestToast());
        login("kim", "");
        assertEquals(app.getString(R.string.login_pw_empty), ShadowToast.getTextOfLatestToast());
        // These messages come from the stub's replies, so each one is awaited.
        login("nobody", "x");
        await(() -> "존재하지 않는 ID입니다.".equals(ShadowToast.getTextOfLatestToast()));
        login("kim", "wrong");
        await(() -> "비밀번호가 틀립니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The stub refuses this device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-999");
        login("kim", "kim1234");
        await(() -> "인증되지 않은 기기 입니다.".equals(ShadowToast.getTextOfLatestToast()));

        // replies the login can't use end the wait with a message: a redirect, text that is no JSON
        server.data().setProperty("https_only", "Y");
        int shown = ShadowToast.shownToastCount();
        LoginActivity moved = login("kim", "kim1234");
        // Both the device registration and the login receive redirects, and each one ends with its
        // own toast.
        await(() -> ShadowToast.shownToastCount() == shown + 2); // device registration and login
        assertFalse(moved.progressDialog.isShowing());
        assertEquals(app.getString(R.string.ERRORMSG_Exception), ShadowToast.getTextOfLatestToast());
        // The dialog is shown again first, so the check proves that onResult hides it when the
        // reply is not JSON.
        moved.progressDialog.show();
        moved.onResult("<html>");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(moved.progressDialog.isShowing());
    }

    @Test
    public void newTokenIsSentWithDeviceIdOnNextStart() throws Exception {
        // A new token is only stored at this point; sending it waits for the next start of the
        // login screen.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("token-9");
        assertEquals("token-9", app.getPreferenceString("FCM_ID", ""));
        saveServer();
        startLogin();
        // That next start sends the token, and the stub records it under the device id set in
        // setUp.
        await(() -> "token-9".equals(server.deviceTokens().get("device-001")));
    }

    @Test
    public void settingsMenuChangesCompanyNotificationsSoundAndExits() throws Exception {
        saveServer();
        // The same screen is kept through every step below, so its started-activity queue builds
        // up.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();

        login.settingBtn.performClick(); // no company list: the address screen opens once
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        assertEquals("URL 정보가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(URLSettingActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Company list with C001 first and C002 second, so item 1 is C002.
        app.putPreferenceString("comp_data", "{\"C001\":\"Demo Company\",\"C002\":\"Sample Trading\"}");
        login.settingBtn.performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        AlertDialog company = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(company, 1);
        clickPositive(company);
        assertEquals("C002", app.getPreferenceString("comp_code", ""));
        // A second screen opens the company dialog and confirms without picking anything, and the
        // stored code stays C002.
        LoginActivity again = startLogin(); // confirmed untouched, the company shown as chosen is kept
        again.settingBtn.performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("C002", app.getPreferenceString("comp_code", ""));

        login.settingBtn.performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 2);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(notice, 0); // off: sound and vibration go off too
        clickPositive(notice);
        assertFalse(app.getPreferenceBoolean("push_select", true));
        assertFalse(app.getPreferenceBoolean("push_sound", true));
        // Turning notifications off also sets ChannelDeleteCheck.
        assertTrue(app.getPreferenceBoolean("ChannelDeleteCheck", false));

        // Every source reports a 200 ms length with no preparation delay, so the sound preview can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the device plays it
        login.settingBtn.performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 3);
        AlertDialog sound = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(sound, 1);
        clickPositive(sound);
        // Choosing the second sound stores type 1.
        assertEquals(1, app.getPreferenceInt("push_sound_type", 0));
        login.clickButton(login.settingBtn); // the older menu's preview leaves the phone's ringtone alone
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 3);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
        // The phone's ringtone setting is still unset after the preview.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        login.settingBtn.performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
        // Earlier starts remain queued on this screen, so lastStarted reads to the end of the
        // queue.
        assertEquals(URLSettingActivity.class.getName(), lastStarted(login).getComponent().getClassName());

        // The back key opens the exit dialog rather than closing the screen straight away.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exitDialog_msg), shadowOf(exit).getMessage());
        clickPositive(exit);
        assertTrue(login.isFinishing());
    }

    /**
     * Drains the screen's started-activity queue and returns the last intent, and fails if nothing
     * was started.
     */
    private static Intent lastStarted(LoginActivity login) {
        Intent last = null;
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) last = next;
        assertNotNull(last);
        return last;
    }
}
