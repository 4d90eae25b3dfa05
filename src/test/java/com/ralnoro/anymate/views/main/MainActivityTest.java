/*
 * Checks the main screen and its settings under Robolectric against a PortalServer that each test
 * starts on a free local port and stops afterwards. setUp points the app's url, port and company
 * preferences at that server before any screen is built. Tests either log in through the
 * LoginActivityTest helpers or build MainActivity directly. They then check the WebView's URL, how
 * pushes change it, and the settings rows. idle, awaitTasks and clickRow set the pace: they drain
 * the main looper, wait for background tasks, and move the fake clock past the click guard.
 */
package com.ralnoro.anymate.views.main;

import static com.ralnoro.anymate.views.login.LoginActivityTest.await;
import static com.ralnoro.anymate.views.login.LoginActivityTest.clickPositive;
import static com.ralnoro.anymate.views.login.LoginActivityTest.submitLogin;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnoro.anymate.R;
import com.ralnoro.anymate.push.FirebaseMessagingService;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.views.login.LoginActivity;
import com.ralnoro.anymate.views.main.setting.Setting;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portalstub.PortalServer;

/** The main screen after a login, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh server for every test. setUp starts it and tearDown stops it, so no sessions, tokens
     * or pushes carry over between tests.
     */
    private PortalServer server;
    private Singleton app;
    private String portal;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. The real port is only known afterwards through
        // server.port(), so the port preference and the portal URL are built from it after the
        // start.
        server = PortalServer.start(0, new File("stubs/portal.properties"));
        app = (Singleton) RuntimeEnvironment.getApplication();
        // Fixes the device id that Settings.Secure reports, so every run presents the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-001");
        app.putPreferenceString("url", "http://127.0.0.1");
        app.putPreferenceString("port", String.valueOf(server.port()));
        app.putPreferenceString("comp_code", "C001");
        // The second test waits for server.pushes() to contain this token. The preference and that
        // check have to change together.
        app.putPreferenceString("FCM_ID", "token-1");
        // The first page the main WebView is expected to load. The pushed URL in the first test is
        // this one with an extra query parameter.
        portal = "http://127.0.0.1:" + server.port() + "/m/main?mode=portal";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs whatever is queued on the paused main looper at the current fake time, without moving
     * the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for the WebConnectTasks started so far (AsyncTask runs them one after another)
    private static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this countdown runs only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // The tasks hand their results back through the main thread, so the main looper must be
        // drained before their views are read.
        idle();
    }

    /**
     * The Intent that LoginActivity started is passed to buildActivity so MainActivity gets the
     * same extras. setup() then runs it through create, start and resume.
     */
    private ActivityController<MainActivity> loginToMain() throws Exception {
        LoginActivity login = submitLogin("kim", "kim1234");
        await(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    private static ListView openSettings(MainActivity main) {
        // Menu.FIRST is the item that puts the Setting fragment into fragment_container, which the
        // next assertion checks.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Setting);
        return main.findViewById(R.id.setting_listview);
    }

    // rows: 0 version info, 1 push test, 2 logout; Setting ignores a click within 1 s of the last
    private static void clickRow(ListView list, int row) {
        // Two seconds of fake time is safely past the one-second guard, even when clicks come
        // right after each other. getChildAt(row) equals the row position only while the list is
        // not scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.getChildAt(row).performClick();
        idle();
    }

    private static View versionInfo(MainActivity main) throws Exception {
        // Row 0 starts a version lookup in the background. awaitTasks lets it finish before
        // system_info is read.
        clickRow(openSettings(main), 0);
        awaitTasks();
        return main.findViewById(R.id.system_info);
    }

    @Test
    public void mainScreenShowsPortalWithLoginCookieThenPushedUrlAndOpensSettings() throws Exception {
        ActivityController<MainActivity> controller = loginToMain();
        WebView web = controller.get().findViewById(R.id.main_webview);
        // Only the URL the WebView was asked to load is checked; the page itself is fetched below.
        assertEquals(portal, shadowOf(web).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(portal).openConnection();
        // Sends the cookies CookieManager holds for the portal URL. PortalServer greets a user
        // only for a JSESSIONID it created at login, so the welcome text proves the login cookie
        // reached the WebView's cookie store.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(portal));
        assertTrue(new String(page.getInputStream().readAllBytes(), UTF_8).contains("Welcome, Kim Minji"));

        String pushed = "http://127.0.0.1:" + server.port() + "/m/main?mode=portal&doc=7";
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // A push carrying a "url" field. The pause and resume that follow let the activity load
        // it.
        service.onMessageReceived(new RemoteMessage.Builder("anymate").addData("url", pushed).build());
        controller.pause().resume();
        assertEquals(pushed, shadowOf(web).getLastLoadedUrl());
        // The stored false, checked with a default of true, shows that the flag was written as
        // false once the pushed URL was shown.
        assertFalse(app.getPreferenceBoolean("showPushURL", true));

        web.loadUrl(portal); // a later push without a URL leaves nothing waiting to be shown
        // This push has only a "msg" field. The flag turns true, yet resuming keeps the portal
        // page, because the earlier URL was already consumed.
        service.onMessageReceived(new RemoteMessage.Builder("anymate").addData("msg", "회의 알림").build());
        assertTrue(app.getPreferenceBoolean("showPushURL", false));
        controller.pause().resume();
        assertEquals(portal, shadowOf(web).getLastLoadedUrl());

        // Settings still open after the pushes.
        openSettings(controller.get());
    }

    @Test
    public void settingsShowVersionsSendPushTestAndLogOut() throws Exception {
        MainActivity main = loginToMain().get();
        View info = versionInfo(main);
        // now_version is the app's own version. new_version is the server's reply to get_version,
        // which PortalServer reads from the data key version.<os>.
        assertEquals("1.0.0", ((TextView) info.findViewById(R.id.now_version)).getText().toString());
        assertEquals("1.0.1", ((TextView) info.findViewById(R.id.new_version)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.new_version).getVisibility());
        // 1.0.1 is newer than 1.0.0, so both the new version and the update button are shown.
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_update).getVisibility());
        assertTrue(info.requestFocus());
        // With the version view focused, BACK is handled by the activity (true). It returns to the
        // Setting list rather than closing the screen.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof Setting);

        ListView list = main.findViewById(R.id.setting_listview);
        clickRow(list, 1);
        // Row 1 asks for confirmation first. After it, the server's self_push looks up the
        // device's token and records it, so await polls for "token-1".
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> server.pushes().contains("token-1"));

        clickRow(list, 2);
        // Confirming logout starts LoginActivity and finishes the main screen, both checked below.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateButtonOnlyForNewerServerVersionAndUnreachableServerIsHarmless() throws Exception {
        server.data().setProperty("version.A", "1.0.0");
        // Built without the login Intent: the version view works without a session.
        View same = versionInfo(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("1.0.0", ((TextView) same.findViewById(R.id.new_version)).getText().toString());
        // An equal version keeps the update button INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, same.findViewById(R.id.btn_update).getVisibility());
        server.data().setProperty("version.A", "1.1"); // newer, though with fewer digits than 1.0.0
        View newer = versionInfo(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.VISIBLE, newer.findViewById(R.id.btn_update).getVisibility());

        server.stop();
        // With the server stopped, the lookup fails. The screen hides new_version (GONE) and does
        // not show the update button, and nothing throws.
        View unreachable = versionInfo(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.GONE, unreachable.findViewById(R.id.new_version).getVisibility());
        assertNotEquals(View.VISIBLE, unreachable.findViewById(R.id.btn_update).getVisibility());
    }
}
