/*
 * Runs the login screen. It restores saved credentials, registers the device with the configured
 * server, and signs the user in through a chain of three server requests before it opens the main
 * screen. The server address and port, company code, device ID, FCM token and user choices all
 * live in preferences on the Singleton application object, which the code reaches through
 * appSettings. Each request is a WebConnectTask whose callback is this activity, so every reply
 * arrives in onResult, which dispatches on its EVENT field. The beacon reply triggers the
 * badge-type request, that reply triggers the login request, and the login reply goes to
 * handleLoginResult. A settings menu lets the user choose a company, URL, notifications and sound,
 * and send the debug log, and it writes each choice back to preferences.
 */
package com.ralnoro.anymate.views.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.BeaconAlarmHelper;
import com.ralnoro.anymate.utils.DeviceUtils;
import com.ralnoro.anymate.utils.PermissionHelper;
import com.ralnoro.anymate.utils.ResultCallback;
import com.ralnoro.anymate.utils.RestartService;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.utils.StringUtils;
import com.ralnoro.anymate.utils.WebConnectTask;
import com.ralnoro.anymate.views.main.MainActivity;
import com.ralnoro.anymate.views.urlsetting.URLSettingActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements ResultCallback, PermissionHelper.PermissionCallback, View.OnClickListener  {
    /**
     * Index of the company picked in the company dialog. Its radio-button listener and its confirm
     * listener run at different times and must both see it, and an anonymous class cannot reassign
     * a captured local, so it is a field. It is seeded from the stored selection each time the
     * dialog opens.
     */
    int selectedCompIndex;

    /**
     * Positions of the entries in the settings menu. The menu passes the tapped position as item,
     * so these values must match the order of the ITEMS array built for that menu.
     */
    private static final int ITEM_COMPANY = 0;
    private static final int ITEM_URL = 1;
    private static final int ITEM_NOTICE = 2;
    private static final int ITEM_RINGTONE = 3;
    private static final int ITEM_SEND_LOG = 4;
    private static final int ITEM_BEACON = 5;

    /**
     * Keys accepted by navigateTo. Any other value launches nothing but still applies the
     * transition animation.
     */
    private static final String URL_SETTING_SCREEN = "urlSetting";
    private static final String MAIN_SCREEN = "Main";

    /**
     * The remember-ID and remember-password checkboxes. handleLoginResult saves their state as
     * id_save and pw_save only after a successful login.
     */
    @BindView(R.id.checkbox_id)
    CheckBox checkboxId;
    @BindView(R.id.checkbox_pw)
    CheckBox checkboxPw;
    /**
     * ButterKnife binds these in onCreate and binds them again in onConfigurationChanged, which
     * replaces these references with views from the re-inflated layout.
     */
    @BindView(R.id.input_id)
    EditText inputId;
    @BindView(R.id.input_password)
    EditText inputPassword;

    @BindView(R.id.loginBtn)
    Button loginBtn;

    @BindView(R.id.login_settingBtn)
    ImageButton settingBtn;

    /**
     * Spinner shown by attemptLogin while the request chain runs. It is not cancelable, so it
     * stays up until hideProgressDialog runs from messageHandler, from onResult after a login
     * reply, or from a failed field check.
     */
    ProgressDialog progressDialog;
    /**
     * The most recent request. Each step of the login chain replaces it with the next request and
     * points its callback back at this activity.
     */
    WebConnectTask webRequest;
    /**
     * The application object cast to Singleton. Every preference read and write, toast, beacon
     * query and notification-channel call goes through it.
     */
    Singleton appSettings;

    /**
     * Used only by the sound preview in clickButton. ringtone is kept across taps so the previous
     * preview can be stopped before the next one plays.
     */
    Uri soundUri;
    Ringtone ringtone;

    /**
     * Captured in attemptLogin and read later in onResult, when the login request is built after
     * the beacon and badge-type replies have arrived.
     */
    private String loginId;
    private String loginPassword;
    /**
     * Uptime in milliseconds of the previous login tap, used by the 600 ms debounce in
     * attemptLogin.
     */
    private long lastClickTime = 0;
    /**
     * Read again from preferences in onCreate, onResume and sendDeviceRegistration, and joined as
     * url:port into the request URLs.
     */
    private String serverUrl, serverPort;
    /**
     * Set by fetchFcmToken, either from the cached FCM_ID preference or from Firebase. It is sent
     * with the device registration and with the login request, and the login request reads
     * whatever value it holds at that moment.
     */
    private String fcmToken;

    InputMethodManager inputMethodManager;//키보드

    /**
     * Mode values for updateBeaconService: 0 stops the beacon service and 1 starts it. Any other
     * value is ignored there.
     */
    int beaconModeStop = 0;
    int beaconModeStart = 1;
    /**
     * Copied into appSettings.urlSettingMode by navigateTo before the URL settings screen is
     * opened.
     */
    public int startMode = 1;
    /**
     * Used by updateBeaconService to schedule the morning alarm when the service is not started
     * right away.
     */
    BeaconAlarmHelper beaconController;

    // what: 1 잘못된 URL, 2 일반 오류, 3 알 수 없는 호스트, 4 소켓 타임아웃
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        // This Handler was created on the main thread with the activity, so handleMessage runs
        // there whichever thread sent the message, and the dialog and toasts are handled on that
        // thread. The spinner is hidden first for every code, including unknown codes that show no
        // toast.
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            hideProgressDialog();

            switch (msg.what) {

                case 1: {
                    appSettings.showToastWithDuration(LoginActivity.this, getString(R.string.ERRORMSG_MalformedURLException), Toast.LENGTH_SHORT);
                    break;
                }

                case 2: {
                    appSettings.showToastWithDuration(LoginActivity.this, getString(R.string.ERRORMSG_Exception), Toast.LENGTH_SHORT);
                    break;
                }

                case 3: {
                    appSettings.showToastWithDuration(LoginActivity.this, getString(R.string.ERRORMSG_UnknownHostException), Toast.LENGTH_SHORT);
                    break;
                }

                case 4: {
                    appSettings.showToastWithDuration(LoginActivity.this, getString(R.string.ERRORMSG_SocketTimeoutException), Toast.LENGTH_SHORT);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Announces this device to the server with the device-set event, the stored dvcid and
     * fcmToken, and the reply comes back through onResult. fetchFcmToken calls it only after
     * saveDeviceId has run, so dvcid is already stored when it is read here.
     */
    private void sendDeviceRegistration() {

        serverUrl = appSettings.getPreferenceString("url", "");
        serverPort = appSettings.getPreferenceString("port", "");
        String deviceId = appSettings.getPreferenceString("dvcid", "");

        String urlString = "";
        if (!"".equals(serverUrl)) {
            if (!"".equals(serverPort)) {
                if (!"80".equals(serverPort)) {
                    urlString = serverUrl + ":" + serverPort + "/m/main/";
                } else {
                    urlString = serverUrl + "/m/main/";
                }
            } else {
                urlString = serverUrl + "/m/main/";
            }
        }

        // The capacity 2 is only an initial size. The list grows to hold all three pairs.
        List<BasicNameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("event", DeviceUtils.getKeySetDevice()));
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", fcmToken));

        // The event key is passed both as a parameter and as the task's own key. callback is set
        // right after construction so that the reply is delivered to onResult.
        webRequest = new WebConnectTask(this, urlString, appSettings.encodeParams(params), DeviceUtils.getKeySetDevice());
        webRequest.callback = this;

    }

    /**
     * Binds the views and prepares the progress dialog. It then either sends the user to URL
     * settings when no server is configured, or restores the saved credentials. fetchFcmToken runs
     * last in both cases, so device registration starts even while URL settings is being opened.
     * When no url is stored yet, sendDeviceRegistration builds an empty URL.
     */
    @Override
    @SuppressLint({"WrongConstant"})
    protected void onCreate (@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Pan mode keeps the focused field visible above the keyboard without resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Must come before any use of appSettings below, including the beacon helper and the
        // preference reads.
        appSettings = (Singleton) getApplicationContext();
        beaconController = new BeaconAlarmHelper(this);

        setContentView(R.layout.layout_login);

        // Views annotated with BindView are null until this call, so nothing above may touch them.
        ButterKnife.bind(this);

        // The text colour is forced to opaque black whatever the theme sets.
        // onConfigurationChanged repeats this for the new views.
        inputId.requestFocus();
        inputId.setFocusable(true);
        inputId.setTextColor(Color.argb(255, 0, 0, 0));
        inputPassword.setTextColor(Color.argb(255, 0, 0, 0));

        // Created once and reused across attempts. It is not cancelable, so the back key cannot
        // dismiss it while a request is pending.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("로그인");
        progressDialog.setMessage("로그인 중입니다. 잠시 기다려 주세요.");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        // These clicks go to onClick, whose settings menu has four entries.
        settingBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        // Kept for the delayed keyboard show and hide runnables in onResume and
        // onConfigurationChanged.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 환경설정 존재 유무 판별
        try {
            serverUrl = appSettings.getPreferenceString("url", "");
            serverPort = appSettings.getPreferenceString("port", "");

            // Both url and port must be present. If either one is empty, the app treats the server
            // as not configured, opens URL settings and leaves the credential fields blank.
            if (StringUtils.isEmpty(serverUrl) || StringUtils.isEmpty(serverPort)) {
                navigateTo(URL_SETTING_SCREEN); // URL
            } else {
                // 저장된 아이디 처리
                boolean isSavedId = appSettings.getPreferenceBoolean("id_save", false);
                // The password is restored only when the ID is also saved, so pw_save on its own
                // has no effect here.
                if (isSavedId) {
                    String userId = appSettings.getPreferenceString("user_id", "");
                    checkboxId.setChecked(true);
                    inputId.setText(userId);
                    // 저장된 비밀번호 처리
                    if (appSettings.getPreferenceBoolean("pw_save", false)) {
                        checkboxPw.setChecked(true);
                        String userPw = appSettings.getPreferenceString("user_pw", "");
                        inputPassword.setText(userPw);
                    } else {
                        inputPassword.setText("");
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        // Creates the CookieSyncManager instance that handleLoginResult syncs after a successful
        // login. getInstance there depends on this call having run first.
        CookieSyncManager.createInstance(this);

        hideProgressDialog();

        // Stores the device ID before registering the device; see fetchFcmToken.
        fetchFcmToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Pressing Done on the password keyboard starts the same attemptLogin as the button. Returning
     * false leaves the action unconsumed, so the platform's default handling still runs.
     */
    @OnEditorAction({
            R.id.input_password
    })
    public boolean onEditorAction(int action) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
        }
        return false;
    }

    /**
     * Back pops a fragment when the back stack has one. Otherwise it asks for confirmation and
     * finishes only on the positive button. Returning true consumes the key in both cases, so the
     * default back behaviour never runs. Media-stop is consumed as well, with no action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Fragments on the back stack are popped one per press before the exit dialog can
                // appear.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    // Cancel has no listener and only closes the dialog. Because of
                    // setCancelable(false), neither back nor an outside tap can dismiss it.
                    new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.exitDialog_title)).setMessage(getString(R.string.exitDialog_msg)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.cancel), null).show();
                }

                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                event.isLongPress();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs on first display and on every return to the screen, so focus follows whatever the
     * fields hold now. An empty ID gets focus and the keyboard. Otherwise the password gets focus,
     * with the keyboard shown when it is empty and hidden when it is filled. url and port are read
     * again so that values saved while this screen was in the background are picked up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        appSettings.checkNetwork(this);

        String userId = inputId.getText().toString();
        serverUrl = appSettings.getPreferenceString("url", "");
        serverPort = appSettings.getPreferenceString("port", "");

        if (StringUtils.isEmpty(userId)) {
            inputId.setFocusable(true);
            inputId.requestFocus();
            // The keyboard call is posted 30 ms later instead of being made directly, so it runs
            // after the focus request has been processed on the UI thread.
            inputId.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(inputId, 0);
                }
            }, 30);
        } else {
            String userPw = inputPassword.getText().toString();
            inputPassword.setFocusable(true);
            inputPassword.requestFocus();
            if (StringUtils.isEmpty(userPw)) {
                inputPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(inputPassword, 0);
                    }
                }, 30);
            } else {
                inputPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
                    }
                }, 30);
            }
            // Moves the cursor after the last character. userPw.length() is 0 for an empty field,
            // which is still a valid position.
            inputPassword.setSelection(userPw.length());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends a broadcast to RestartService carrying the action that appSettings maps for the mode.
     * Stop (0) does nothing if the service is not running. Start (1) broadcasts only when the
     * service is not running and isBeaconTime is true; otherwise it schedules the morning alarm
     * and returns. Example: a start request outside beacon time calls scheduleMorning and sends no
     * broadcast.
     */
    public void updateBeaconService(int beaconMode) {

        Intent beaconService = null;
        if (beaconMode == beaconModeStop) {
            if (!appSettings.isBeaconServiceRunning()) return;
            beaconService = new Intent(this, RestartService.class);
        } else if (beaconMode == beaconModeStart) {
            if (appSettings.isBeaconServiceRunning() || !appSettings.isBeaconTime()) {
                beaconController.scheduleMorning();
                return;
            }
            beaconService = new Intent(this, RestartService.class);
        } else return;
        // Every branch that reaches this point assigned beaconService, and the mode itself selects
        // the action string.
        beaconService.setAction(appSettings.getActionForType(beaconMode));
        sendBroadcast(beaconService);
    }


    /**
     * Handles the login and settings buttons the same way onClick does, but its settings menu has
     * five entries and adds the debug-log export. Its sound preview uses Ringtone objects, and its
     * notice dialog does not delete the normal notification channel. When behaviour shared with
     * onClick changes, both methods carry their own copy of it.
     */
    public void clickButton(View v) {

        getResources().getResourceName(v.getId());
        switch (v.getId()) {

            case R.id.loginBtn:
                attemptLogin();
                break;

            case R.id.login_settingBtn:

                // Five labels in ITEM_ order, so positions 0 to 4 reach the company, URL, notice,
                // ringtone and log cases.
                final CharSequence[] ITEMS = {getString(R.string.setting_comp), getString(R.string.setting_url),
                        getString(R.string.setting_notice),getString(R.string.setting_notiring),getString(R.string.setting_sendlog)};

                AlertDialog.Builder mItemSelected = new AlertDialog.Builder(this);
                mItemSelected.setTitle(R.string.setting)
                .setItems(ITEMS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // 사용자가 아이템을 선택했을때 호출 됩니다.
                                final AlertDialog.Builder sMulti = new AlertDialog.Builder(LoginActivity.this);

                                // sMulti is created fresh for each menu tap, so the title, items
                                // and buttons of one sub-dialog never carry over into another.
                                switch (item) {

                                    case ITEM_COMPANY: // 회사 설정 (회사코드)
                                        // comp_data holds the stored company list.
                                        // parseCompanyList yields parallel code and name arrays,
                                        // so the same index selects a company's code and its name.
                                        final String compData = appSettings.getPreferenceString("comp_data", "");
                                        if (!"".equals(compData)) {
                                            // 회사정보가 남아있는 경우
                                            try {
                                                JSONObject json = appSettings.parseCompanyList(compData);

                                                final JSONArray array_comp_code = new JSONArray(json.get("code").toString());
                                                final JSONArray array_comp_name = new JSONArray(json.get("name").toString());

                                                final CharSequence[] compListNames = new CharSequence[array_comp_name.length()];
                                                for (int i = 0; i < array_comp_name.length(); i++) {
                                                    compListNames[i] = array_comp_name.get(i).toString();
                                                }

                                                int compIndex = 0;

                                                // With a single company the stored index is ignored
                                                // and entry 0 is checked, so a stale stored index
                                                // cannot point past the only entry.
                                                if (array_comp_name.length() != 1) {
                                                    compIndex = appSettings.getPreferenceInt("selected_compListNum", 0);
                                                }
                                                // Reset every time the dialog opens, so confirming
                                                // without a tap saves the preselected company.
                                                selectedCompIndex = compIndex;

                                                sMulti.setTitle(R.string.setting_comp)
                                                        .setSingleChoiceItems(compListNames, compIndex, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // 버튼 클릭시
                                                                        try {
                                                                            // The choice is written to selected_compListNum at
                                                                            // once, so it persists even when Cancel is pressed.
                                                                            // comp_name and comp_code change only on confirm.
                                                                            selectedCompIndex = which;
                                                                            appSettings.putPreferenceInt("selected_compListNum", which);
                                                                            array_comp_name.get(selectedCompIndex);
                                                                        } catch (JSONException e1) {
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                sMulti.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // comp_code is the value attemptLogin sends as
                                                            // cpn_code and the login request sends as
                                                            // sel_cpn_code.
                                                            appSettings.putPreferenceString("comp_name", array_comp_name.get(selectedCompIndex).toString());
                                                            appSettings.putPreferenceString("comp_code", array_comp_code.get(selectedCompIndex).toString());
                                                        } catch (JSONException e) {
                                                        }
                                                    }
                                                });
                                                sMulti.setNegativeButton(R.string.cancel, null);
                                                sMulti.show();
                                            } catch (JSONException e) {
                                            }
                                        } else {
                                            // Without a company list there is nothing to choose,
                                            // so the user is sent to the URL settings screen.
                                            appSettings.showToast(LoginActivity.this, "URL 정보가 없습니다.");
                                            navigateTo(URL_SETTING_SCREEN); // URL
                                        }
                                        break;

                                    case ITEM_URL: // URL 설정
                                        navigateTo(URL_SETTING_SCREEN);
                                        break;

                                    case ITEM_NOTICE: // 알람 설정 (on/off)
                                        // buffArray holds use, sound and vibrate in menu order,
                                        // each defaulting to true when it was never saved. It is
                                        // the array the confirm button saves.
                                        final boolean[] buffArray = new boolean[3];
                                        buffArray[0] = appSettings.getPreferenceBoolean("push_select", true);
                                        buffArray[1] = appSettings.getPreferenceBoolean("push_sound", true);
                                        buffArray[2] = appSettings.getPreferenceBoolean("push_vibrate", true);

                                        CharSequence[] noticeMenu = {
                                                getString(R.string.use_noti),
                                                getString(R.string.sound_noti),
                                                getString(R.string.vibrate_noti)
                                        };

                                        sMulti.setTitle(getResources().getString(R.string.setting_notice))
                                                .setMultiChoiceItems(noticeMenu, buffArray, new DialogInterface.OnMultiChoiceClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) { // 선택안함으로 선택시에는 소리,진동 없는걸로 고정

                                                        // Keeps the three options consistent. Turning off
                                                        // use also turns off sound and vibrate, and turning
                                                        // on sound or vibrate turns use back on. buffArray
                                                        // and the visible check marks are both updated so
                                                        // they agree. Example: with all three on, unchecking
                                                        // use and confirming saves false, false, false.
                                                        if (which == 0) {
                                                            if (!isChecked) {
                                                                buffArray[1] = false;
                                                                buffArray[2] = false;

                                                                ((AlertDialog) dialog).getListView().setItemChecked(1, false);
                                                                ((AlertDialog) dialog).getListView().setItemChecked(2, false);
                                                            }
                                                        } else if (which == 1) {
                                                            if (isChecked) {
                                                                buffArray[0] = true;
                                                                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                                                            }
                                                        } else if (which == 2) {
                                                            if (isChecked) {
                                                                buffArray[0] = true;
                                                                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                                                            }
                                                        }
                                                    }
                                                })
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Nothing is written before confirm, so cancel
                                                        // leaves all three preferences as they were.
                                                        appSettings.putPreferenceBoolean("push_select", buffArray[0]);
                                                        appSettings.putPreferenceBoolean("push_sound", buffArray[1]);
                                                        appSettings.putPreferenceBoolean("push_vibrate", buffArray[2]);

                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                        break;

                                    case ITEM_SEND_LOG: {
                                        // 디버그 로그 처리

                                        String logs = "";
                                        StringBuilder strCal = new StringBuilder();

                                        // DebugCount defaults to -1 when it is absent, and the
                                        // loop then stops at the first missing Debug key.
                                        int dbCount = appSettings.getPreferenceInt("DebugCount", -1);

                                        strCal.append("Log Start\n----------\n");

                                        int logIdx = 0;

                                        // Reads Debug0, Debug1 and so on, appending each entry
                                        // that exists. A missing key below DebugCount is skipped,
                                        // and the first missing key at or past it ends the loop.
                                        // Example: DebugCount 3 with Debug0 and Debug2 stored
                                        // appends Debug0, skips index 1, appends Debug2 and stops
                                        // at index 3.
                                        while (true) {
                                            String dbName = "Debug" + Integer.toString(logIdx);

                                            if ( appSettings.hasPreference(dbName) ) {
                                                strCal.append( appSettings.getPreferenceString( "Debug" + logIdx, "\n" ) );
                                                strCal.append("\n----------\n");
                                            } else {
                                                if (logIdx >= dbCount) {
                                                    break;
                                                }
                                            }

                                            logIdx++;
                                        }

                                        strCal.append("Log End");
                                        logs = strCal.toString();

                                        // Hands the log text through a chooser to any app that
                                        // accepts plain-text sends. The subject adds the saved
                                        // user ID when one exists.
                                        Intent it = new Intent(Intent.ACTION_SEND);

                                        it.setType("text/plain");
                                        it.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});
                                        it.putExtra(Intent.EXTRA_SUBJECT,
                                                ( "".equals(appSettings.getPreferenceString("user_id", "")) )
                                                        ? "Anymate Beacon Log" :
                                                        "Anymate Beacon Log " + appSettings.getPreferenceString( "user_id", "" ));
                                        it.putExtra(Intent.EXTRA_TEXT, logs);

                                        try {
                                            startActivity(Intent.createChooser(it, "Send mail..."));
                                        } catch (Exception e) {
                                            // If the chooser cannot be started, the exception text
                                            // is shown as a toast and the settings flow carries
                                            // on.
                                            Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                                        }

                                    } break;

                                    // Previews the chosen sound with a Ringtone, stopping the
                                    // previous preview first so two never overlap. Option 0 uses
                                    // the system default notification sound and option 1 uses the
                                    // app's raw resource. setSoundType holds the choice only in
                                    // appSettings; push_sound_type is written on confirm, and
                                    // cancel only stops playback.
                                    case ITEM_RINGTONE: { // 메세지 사운드 설정
                                        final CharSequence[] ringtoneMenu = {getString(R.string.push_basic_sound), getString(R.string.push_anymate_sound)};
                                        final int defValue = appSettings.getPreferenceInt("push_sound_type", 0);

                                        sMulti.setTitle(getResources().getString(R.string.setting_notiring))
                                                .setSingleChoiceItems(ringtoneMenu, defValue, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        if (ringtone != null) {
                                                            ringtone.stop();
                                                        }

                                                        try {
                                                            if (which == 0) {
                                                                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                                ringtone = RingtoneManager.getRingtone(LoginActivity.this, soundUri);
                                                            } else if (which == 1) {
                                                                soundUri = Uri.parse("android.resource://com.ralnoro.anymate/" + R.raw.anymate);

                                                                ringtone = RingtoneManager.getRingtone(LoginActivity.this, soundUri);


                                                            }
                                                            // getRingtone can return null when the URI cannot be
                                                            // played, so play is skipped in that case.
                                                            if (ringtone != null) {
                                                                ringtone.play();
                                                            }

                                                            appSettings.setSoundType(which);
                                                        } catch (Exception e) {}

                                                    }
                                                })
                                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            appSettings.putPreferenceInt("push_sound_type", appSettings.getSoundType());
                                                            if (ringtone != null) {
                                                                ringtone.stop();
                                                            }
                                                        } catch (Exception e) { }
                                                    }
                                                })

                                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (ringtone != null) {
                                                            ringtone.stop();
                                                        }
                                                    }
                                                })
                                                .show();

                                    } break;

                                    // Picking an entry sets the beacon mode on appSettings at
                                    // once. Confirm persists getBeaconMode as BEACON_MODE. Cancel
                                    // does not touch the preference, but the in-memory mode keeps
                                    // the last selection.
                                    case ITEM_BEACON: { // 비컨 정보 설정
                                        final CharSequence[] beaconMenu = {
                                                getString(R.string.beacon_notuse),
                                                getString(R.string.beacon_use)
                                        };

                                        int beacon_flag = appSettings.getPreferenceInt("BEACON_MODE", 1);//0이면 비사용상태 1이면 사용상태

                                        sMulti
                                                .setTitle(getResources().getString(R.string.setting_notiring))
                                                .setSingleChoiceItems(beaconMenu, beacon_flag, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        appSettings.setBeaconMode(which);
                                                    }
                                                })
                                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            appSettings.putPreferenceInt("BEACON_MODE", appSettings.getBeaconMode());
                                                            appSettings.getBeaconMode();
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                })

                                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                    } break;
                                }

                                // Closes the settings menu after a choice. Each sub-dialog was
                                // shown from its own builder, so it stays open.
                                dialog.dismiss();
                            }
                        }

                ).show();

                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the screen for the new configuration without recreating the activity.
     * setContentView and ButterKnife.bind replace every bound view, so the text and checkbox
     * states are read from the old views first and written to the new ones afterwards. The
     * listeners are attached again because the new buttons have none, and the focus and keyboard
     * logic repeats the logic in onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        String userId = inputId.getText().toString();
        String userPw = inputPassword.getText().toString();

        inputPassword.isFocused();

        // 아이디 & 비밀번호 저장 버튼 상태 저장
        boolean isSaveId = checkboxId.isChecked();
        boolean isSavePassword = checkboxPw.isChecked();

        // From here on, the field references point at freshly inflated views.
        setContentView(R.layout.layout_login);
        ButterKnife.bind(this);

        inputId.setTextColor(Color.BLACK);
        inputPassword.setTextColor(Color.BLACK);

        settingBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        if (!StringUtils.isEmpty(userId)) {
            inputId.setText(userId);
        }

        if (!StringUtils.isEmpty(userPw)) {
            inputPassword.setText(userPw);
        }

        // Hides the login spinner if it was showing when the configuration changed. Nothing here
        // touches webRequest.
        try {
            hideProgressDialog();
        } catch (Exception e) {
        }

        if (StringUtils.isEmpty(userId)) {
            inputId.setFocusable(true);
            inputId.requestFocus();
            inputId.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(inputId, 0);
                }
            }, 30);
        } else {
            String currentPassword = inputPassword.getText().toString();
            inputPassword.setFocusable(true);
            inputPassword.requestFocus();
            if (StringUtils.isEmpty(currentPassword)) {
                inputPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(inputPassword, 0);
                    }
                }, 30);
            } else {
                inputPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
                    }
                }, 30);
            }
            inputPassword.setSelection(currentPassword.length());
        }

        // 기존 checkbox 상태로 유지
        if (isSaveId) {
            // Only checked states are written back. The new checkboxes otherwise keep whatever
            // state the layout gives them.
            checkboxId.setChecked(true);
        }
        if (isSavePassword) {
            checkboxPw.setChecked(true);
        }
    }

    /**
     * The guard keeps repeated calls from showing the dialog twice.
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog is not showing, so every error path can call it without
     * checking first.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog.cancel(); // 강제 취소
        }
    }

    /**
     * Stores an identifier as dvcid for device registration and login. Up to Android 9 it tries
     * the telephony device ID, and falls back to Settings.Secure.ANDROID_ID when that ID is null
     * or the call throws, for example a SecurityException without phone-state permission. Later
     * versions use ANDROID_ID directly. An empty result leaves any previously stored dvcid in
     * place.
     */
    @SuppressLint({"MissingPermission"})
    public void saveDeviceId() {

        String imei = null;

        try {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                 imei = telephonyManager.getDeviceId();

                if (imei == null) {
                    imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } else {
                imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch(Exception e) {
            imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (!StringUtils.isEmpty(imei)) {
            appSettings.putPreferenceString("dvcid", imei);
        }
    }

    /**
     * URL settings opens on top of this screen, which stays in the back stack. The main screen
     * replaces it: finish removes the login screen, so back from the main screen does not return
     * here. Any exception is swallowed, so a failed start leaves the user on this screen.
     */
    private void navigateTo(final String SCREEN) {
        try {
            if (SCREEN.equals(URL_SETTING_SCREEN)) {
                appSettings.urlSettingMode = startMode;
                Intent intent = new Intent(this, URLSettingActivity.class);
                startActivity(intent);
            } else if (SCREEN.equals(MAIN_SCREEN)) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            // 액티비티 전환시 나타나는 효과 설정
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
        } catch(Exception e) {
        }
    }

    /**
     * The single callback for every WebConnectTask started here; replies are told apart by the
     * EVENT field. ERROR events map RESULT to a handler code: MalformedURL gives 1, IOException
     * and UnknownHost give 3, SocketTimeout gives 4, and Exception or anything else gives 2. The
     * beacon and badge-type events each start the next request and return. The login event goes to
     * handleLoginResult and then hides the spinner. Any other event returns at once.
     */
    @Override
    public void onResult(String json) {
        try {
            // Reused by whichever branch builds the next request.
            List<BasicNameValuePair> params = new ArrayList<>(2);
            // A null reply skips all handling and only hides the spinner.
            if (json != null) {

                JSONObject jsonObject = new JSONObject(json);

                String RESULT = jsonObject.getString("RESULT");
                String EVENT = jsonObject.getString("EVENT");

                if (EVENT.equals(getString(R.string.ERROR))) {
                    if (getString(R.string.MalformedURLException).equals(RESULT)) {
                        messageHandler.sendEmptyMessage(1);
                    } else if (getString(R.string.IOException).equals(RESULT)) {
                        messageHandler.sendEmptyMessage(3);
                    } else if ( getString(R.string.Exception).equals(RESULT) ) {
                        messageHandler.sendEmptyMessage(2);
                    } else if ( getString(R.string.UnknownHostException).equals(RESULT) ) {
                        messageHandler.sendEmptyMessage(3);
                    } else if ( getString(R.string.SocketTimeoutException).equals(RESULT) ) {
                        messageHandler.sendEmptyMessage(4);
                    } else {
                        messageHandler.sendEmptyMessage(2);
                    }
                    return;
                } else {
                    if (EVENT.equals(DeviceUtils.getKeyBeacon())) {

                        try {

                            // RESULT is itself JSON for this event. CPN_CODE is read only to
                            // require it: if it or USE_FLAG is missing, getString throws and the
                            // catch below turns beacon off and stores an empty UUID.
                            JSONObject cpnJson = new JSONObject(RESULT);

                            cpnJson.getString("CPN_CODE");
                            String useFlag = cpnJson.getString("USE_FLAG");
                            String beaconUuid = "";
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // so the UUID stays empty in either case, and has always holds inside.
                            if(!cpnJson.isNull("UUID")) {
                                if(cpnJson.has("UUID")) {
                                    beaconUuid = cpnJson.getString("UUID");
                                }
                            }

                            // Only the exact string Y enables beacon; any other USE_FLAG value
                            // stores false.
                            appSettings.putPreferenceBoolean("beacon", useFlag.equals("Y"));
                            appSettings.putPreferenceString("BEACON_UUID", beaconUuid);

                        } catch (JSONException e) {
                            appSettings.putPreferenceBoolean("beacon", false);
                            appSettings.putPreferenceString("BEACON_UUID", "");
                        }


                        // Second step of the chain: the badge-type request, tagged with the
                        // badge-type key that onResult matches on its reply.
                        params.add(new BasicNameValuePair("event", DeviceUtils.getKeyBadgeType()));

                        webRequest = new WebConnectTask(this, serverUrl + ":" + serverPort + "/m/main/", appSettings.encodeParams(params), DeviceUtils.getKeyBadgeType());
                        webRequest.callback = this;
                        params.clear();
                        return;
                    } else if (EVENT.equals(DeviceUtils.getKeyBadgeType())) {

                        try {
                            // Only a RESULT of exactly 1 turns badge refresh on.
                            boolean badgeRefresh = RESULT.equals("1");
                            appSettings.putPreferenceBoolean("badgerefresh", badgeRefresh);

                            // 단말 정보
                            String deviceModel = Build.MODEL.replace(" ", "%20");

                            // 로그인
                            params.add(new BasicNameValuePair("mode", DeviceUtils.getKeyLogin()));
                            // Third step of the chain: the login request. sel_cpn_code is the
                            // company chosen in settings, and device_id is the value saveDeviceId
                            // stored.
                            params.add(new BasicNameValuePair("sel_cpn_code", appSettings.getPreferenceString("comp_code", "")));
                            // The ID and password are URL-encoded as UTF-8 before encodeParams, so
                            // a b becomes a+b. The model name instead has its spaces replaced by
                            // %20, so Pixel 7 becomes Pixel%207.
                            params.add(new BasicNameValuePair("id", URLEncoder.encode(loginId, "UTF-8")));
                            params.add(new BasicNameValuePair("pass", URLEncoder.encode(loginPassword, "UTF-8")));
                            params.add(new BasicNameValuePair("token", fcmToken));
                            params.add(new BasicNameValuePair("device_id", appSettings.getPreferenceString("dvcid", "")));
                            params.add(new BasicNameValuePair("ver", "beacon"));
                            params.add(new BasicNameValuePair("os_type", "A"));
                            params.add(new BasicNameValuePair("model_nm", deviceModel));

                            webRequest = new WebConnectTask(this, serverUrl + ":" + serverPort + "/m/main/", appSettings.encodeParams(params), DeviceUtils.getKeyLogin());
                            webRequest.callback = this;
                        } catch (Exception e) {
                            appSettings.putPreferenceBoolean("badgerefresh", true);

                        }
                        return;
                    } else if (EVENT.equals(DeviceUtils.getKeyLogin())) {

                        // Only this branch falls through to hide the spinner. A successful login
                        // also leaves the screen through navigateTo.
                        handleLoginResult(RESULT);

                    } else {
                        return;
                    }
                }
            }

            hideProgressDialog();
        } catch (Exception e) {
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Decides by substring: any result containing 250 counts as success, and that check comes
     * before the error codes. On success it saves the remember flags and the trimmed ID, and saves
     * the trimmed password only when remember-password is checked. It then creates the
     * notification channels, syncs cookies and opens the main screen. Known error codes show a
     * toast. Any other result shows nothing and leaves the user on the form, and onResult hides
     * the spinner afterwards.
     */
    private void handleLoginResult(@NonNull String result) {
        if (result.contains("250")) {
            appSettings.putPreferenceBoolean("id_save", checkboxId.isChecked());
            appSettings.putPreferenceBoolean("pw_save", checkboxPw.isChecked());
            appSettings.putPreferenceString("user_id", inputId.getText().toString().trim());
            // An empty string overwrites any earlier saved password when remember-password is off.
            appSettings.putPreferenceString("user_pw", checkboxPw.isChecked() ? inputPassword.getText().toString().trim() : "");

            appSettings.createNormalChannel();
            appSettings.createBeaconChannel();

            CookieSyncManager.getInstance().sync();

            navigateTo(MAIN_SCREEN);
        } else {
            if (result.contains("ERR:404")) {
                appSettings.showToast(this, "존재하지 않는 ID입니다.");
            } else if (result.contains("ERR:450")) {
                appSettings.showToast(this, "비밀번호가 틀립니다.");
            } else if (result.contains("ERR:630")) {
                appSettings.showToast(this, "인증되지 않은 기기 입니다.");
            } else if (result.contains("ERR:1000")) {
                appSettings.showToast(this, "알수없는 오류입니다. 관리자에게 문의바랍니다.");
            }
        }
    }

    /**
     * Receives the outcome of a permission request. If granted for the LOGIN request, compared
     * case-insensitively, it runs fetchFcmToken again; other granted requests do nothing. Any
     * denial shows the denied permissions and closes every activity in this task with
     * finishAffinity.
     */
    @Override
    public void onPermissionResult(boolean isAllowed, String requestId, String requestData, String deniedPermissionsLabel) {
        if (isAllowed) {
            if (requestId.equalsIgnoreCase("LOGIN")) {
                fetchFcmToken();
            }
        } else {
            appSettings.showPermissionDeniedToast(this, deniedPermissionsLabel);

            androidx.core.app.ActivityCompat.finishAffinity(this);
        }
    }

    /**
     * Saves the device ID, then gets a token and registers the device. A cached FCM_ID is reused
     * at once. Otherwise Firebase is asked, and only on success does the completion listener cache
     * the token, store it in fcmToken and send the registration. A failed task logs a warning and
     * skips registration, leaving fcmToken as it was. SecurityException and NullPointerException
     * are swallowed.
     */
    private void fetchFcmToken() {
        try {
            saveDeviceId();

            if (StringUtils.isEmpty(appSettings.getPreferenceString("FCM_ID", ""))) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("ContentValues", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();

                        appSettings.putPreferenceString("FCM_ID", token);
                        fcmToken = token;
                        sendDeviceRegistration();
                    }
                });
            } else {
                fcmToken = appSettings.getPreferenceString("FCM_ID", "");
                sendDeviceRegistration();
            }
        } catch (SecurityException | NullPointerException e) {

        }
    }

    /**
     * Checks the fields, then starts the login chain. A tap less than 600 ms of uptime after the
     * previous tap is ignored, and lastClickTime moves on every tap, so a quick burst keeps being
     * ignored. Example: taps at 5000, 5400 and 5900 ms run only the first, because the gaps are
     * 400 and 500. When both fields are filled, the first request, the beacon event with the
     * company code, goes out, and onResult carries on from its reply.
     */
    private void attemptLogin() {
        long timeNow = SystemClock.uptimeMillis();
        long timeDelta = timeNow - lastClickTime;
        lastClickTime = timeNow;
        if (timeDelta > 600) {
            showProgressDialog();

            appSettings.writeDebugLog("로그인 시도");

            loginId = inputId.getText().toString();
            loginPassword = inputPassword.getText().toString();

            // Each empty-field path hides the spinner that was just shown before it shows a toast.
            // Both fields empty and ID alone empty get different messages, and a filled ID with an
            // empty password gets the password message.
            if (StringUtils.isEmpty(loginId)) {
                hideProgressDialog();
                if (StringUtils.isEmpty(loginPassword)) {
                    appSettings.showToastWithDuration(this, getResources().getString(R.string.login_idpw_empty), Toast.LENGTH_SHORT);
                } else {
                    appSettings.showToastWithDuration(this, getResources().getString(R.string.login_id_empty), Toast.LENGTH_SHORT);
                }
            } else {
                try {
                    if (StringUtils.isEmpty(loginPassword)) {
                        hideProgressDialog();
                        appSettings.showToastWithDuration(this, getResources().getString(R.string.login_pw_empty), Toast.LENGTH_SHORT);
                    } else {
                        // The keyboard is hidden only once both fields are filled and a request is
                        // about to go out.
                        appSettings.hideKeyboard(inputId, inputPassword);

                        List<BasicNameValuePair> params = new ArrayList<>(2);
                        params.add(new BasicNameValuePair("event", DeviceUtils.getKeyBeacon()));
                        params.add(new BasicNameValuePair("cpn_code", appSettings.getPreferenceString("comp_code", "")));

                        webRequest = new WebConnectTask(this, serverUrl + ":" + serverPort + "/m/main/", appSettings.encodeParams(params), DeviceUtils.getKeyBeacon());
                        webRequest.callback = this;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The listener registered in onCreate and onConfigurationChanged for the login and settings
     * buttons. Its settings menu has four entries: company, URL, notice and ringtone. Unlike
     * clickButton, it deletes the normal notification channel after saving notice or sound
     * changes, and it previews sounds with MediaPlayer.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.loginBtn:
                attemptLogin();
                break;

            case R.id.login_settingBtn:

                // Four labels, so the tapped position is 0 to 3, matching ITEM_COMPANY through
                // ITEM_RINGTONE.
                final CharSequence[] ITEMS = {getString(R.string.setting_comp), getString(R.string.setting_url),
                        getString(R.string.setting_notice),getString(R.string.setting_notiring)};

                AlertDialog.Builder mItemSelected = new AlertDialog.Builder(this);
                mItemSelected.setTitle(R.string.setting)
                .setItems(ITEMS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // 사용자가 아이템을 선택했을때 호출 됩니다.
                                final AlertDialog.Builder sMulti = new AlertDialog.Builder(LoginActivity.this);

                                switch (item) {

                                    case ITEM_COMPANY: // 회사 설정 (회사코드)
                                        // Same company selection as in clickButton: parallel code
                                        // and name arrays from comp_data, the index saved on each
                                        // tap, and the code and name saved on confirm.
                                        final String compData = appSettings.getPreferenceString("comp_data", "");
                                        if (!"".equals(compData)) {
                                            // 회사정보가 남아있는 경우
                                            try {
                                                JSONObject json = appSettings.parseCompanyList(compData);

                                                final JSONArray array_comp_code = new JSONArray(json.get("code").toString());
                                                final JSONArray array_comp_name = new JSONArray(json.get("name").toString());

                                                final CharSequence[] compListNames = new CharSequence[array_comp_name.length()];
                                                for (int i = 0; i < array_comp_name.length(); i++) {
                                                    compListNames[i] = array_comp_name.get(i).toString();
                                                }

                                                int compIndex = 0;

                                                if (array_comp_name.length() != 1) {
                                                    compIndex = appSettings.getPreferenceInt("selected_compListNum", 0);
                                                }
                                                selectedCompIndex = compIndex;

                                                sMulti.setTitle(R.string.setting_comp)
                                                        .setSingleChoiceItems(compListNames, compIndex, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // 버튼 클릭시
                                                                        try {
                                                                            selectedCompIndex = which;
                                                                            appSettings.putPreferenceInt("selected_compListNum", which);
                                                                            array_comp_name.get(selectedCompIndex);
                                                                        } catch (JSONException e1) {
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                sMulti.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // Reads selectedCompIndex at confirm time, so it
                                                            // uses the last radio choice, or the preselected
                                                            // index if none was tapped.
                                                            appSettings.putPreferenceString("comp_name", array_comp_name.get(selectedCompIndex).toString());
                                                            appSettings.putPreferenceString("comp_code", array_comp_code.get(selectedCompIndex).toString());
                                                        } catch (JSONException e) {
                                                        }
                                                    }
                                                });
                                                sMulti.setNegativeButton(R.string.cancel, null);
                                                sMulti.show();
                                            } catch (JSONException e) {
                                            }
                                        } else {
                                            appSettings.showToast(LoginActivity.this, "URL 정보가 없습니다.");
                                            navigateTo(URL_SETTING_SCREEN); // URL
                                        }
                                        break;

                                    case ITEM_URL: // URL 설정
                                        navigateTo(URL_SETTING_SCREEN);
                                        break;

                                    case ITEM_NOTICE: // 알람 설정 (on/off)
                                        // Same consistency rules between use, sound and vibrate as
                                        // in the notice dialog of clickButton.
                                        final boolean[] buffArray = new boolean[3];
                                        buffArray[0] = appSettings.getPreferenceBoolean("push_select", true);
                                        buffArray[1] = appSettings.getPreferenceBoolean("push_sound", true);
                                        buffArray[2] = appSettings.getPreferenceBoolean("push_vibrate", true);

                                        CharSequence[] noticeMenu = {
                                                getString(R.string.use_noti),
                                                getString(R.string.sound_noti),
                                                getString(R.string.vibrate_noti)
                                        };

                                        sMulti.setTitle(getResources().getString(R.string.setting_notice))
                                                .setMultiChoiceItems(noticeMenu, buffArray, new DialogInterface.OnMultiChoiceClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) { // 선택안함으로 선택시에는 소리,진동 없는걸로 고정

                                                        if (which == 0) {
                                                            if (!isChecked) {
                                                                buffArray[1] = false;
                                                                buffArray[2] = false;

                                                                ((AlertDialog) dialog).getListView().setItemChecked(1, false);
                                                                ((AlertDialog) dialog).getListView().setItemChecked(2, false);
                                                            }
                                                        } else if (which == 1) {
                                                            if (isChecked) {
                                                                buffArray[0] = true;
                                                                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                                                            }
                                                        } else if (which == 2) {
                                                            if (isChecked) {
                                                                buffArray[0] = true;
                                                                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                                                            }
                                                        }
                                                    }
                                                })
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        appSettings.putPreferenceBoolean("push_select", buffArray[0]);
                                                        appSettings.putPreferenceBoolean("push_sound", buffArray[1]);
                                                        appSettings.putPreferenceBoolean("push_vibrate", buffArray[2]);
                                                        // After saving, the normal channel is deleted;
                                                        // handleLoginResult creates it again on the next
                                                        // successful login.
                                                        appSettings.deleteNormalChannel();
                                                    }
                                                })

                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                        break;

                                    case ITEM_SEND_LOG: {
                                        // 디버그 로그 처리

                                        String logs = "";
                                        StringBuilder strCal = new StringBuilder();

                                        int dbCount = appSettings.getPreferenceInt("DebugCount", -1);

                                        strCal.append("Log Start\n----------\n");

                                        int logIdx = 0;

                                        // Same stopping rule as in clickButton: a missing key
                                        // below DebugCount is skipped, and the first missing key
                                        // at or past it stops the loop.
                                        while (true) {
                                            String dbName = "Debug" + logIdx;

                                            if ( appSettings.hasPreference(dbName) ) {
                                                strCal.append( appSettings.getPreferenceString( "Debug" + logIdx, "\n" ) );
                                                strCal.append("\n----------\n");
                                            } else {
                                                if (logIdx >= dbCount) {
                                                    break;
                                                }
                                            }

                                            logIdx++;
                                        }

                                        strCal.append("Log End");
                                        logs = strCal.toString();

                                        Intent it = new Intent(Intent.ACTION_SEND);

                                        it.setType("text/plain");
                                        it.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});
                                        it.putExtra(Intent.EXTRA_SUBJECT,
                                                ( "".equals(appSettings.getPreferenceString("user_id", "")) )
                                                        ? "Anymate Beacon Log" :
                                                        "Anymate Beacon Log " + appSettings.getPreferenceString( "user_id", "" ));
                                        it.putExtra(Intent.EXTRA_TEXT, logs);

                                        try {
                                            startActivity(Intent.createChooser(it, "Send mail..."));
                                        } catch (Exception e) {
                                            Toast.makeText(LoginActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                                        }

                                    } break;

                                    case ITEM_RINGTONE: { // 메세지 사운드 설정
                                        // Two players live for the lifetime of this dialog, one
                                        // for each option. Every exit path releases both: confirm,
                                        // cancel, and dismissal by back or an outside tap.
                                        final MediaPlayer basicPlayer = new MediaPlayer() ;
                                        final MediaPlayer anymatePlayer = new MediaPlayer() ;

                                        final CharSequence[] ringtoneMenu = {getString(R.string.push_basic_sound), getString(R.string.push_anymate_sound)};

                                        final int defValue = appSettings.getPreferenceInt("push_sound_type", 0);
                                        sMulti.setTitle(getResources().getString(R.string.setting_notiring))
                                                .setSingleChoiceItems(ringtoneMenu, defValue, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // ADJUST_SAME leaves the volume unchanged, while
                                                        // FLAG_SHOW_UI brings up the volume panel for the
                                                        // notification stream the preview plays on.
                                                        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                        manager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

                                                        try {

                                                            // Each selection stops the other player and resets
                                                            // its own, so only one preview plays and a player
                                                            // can be loaded again on repeated taps. Option 0
                                                            // plays the default notification sound and option 1
                                                            // plays the anymate.mp3 asset, both on the
                                                            // notification stream.
                                                            if (which == 0) {

                                                                anymatePlayer.stop();
                                                                basicPlayer.reset();

                                                                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                                basicPlayer.setDataSource(LoginActivity.this, alert);
                                                                basicPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                                                basicPlayer.prepare();
                                                                basicPlayer.start();

                                                            } else if (which == 1) {

                                                                basicPlayer.stop();
                                                                anymatePlayer.reset();

                                                                anymatePlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                                                // The asset is read by offset and length inside the
                                                                // APK's file descriptor, and afd is closed once
                                                                // setDataSource has returned.
                                                                AssetFileDescriptor afd = getAssets().openFd("anymate.mp3");
                                                                anymatePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                                                afd.close();
                                                                // prepare is synchronous and blocks the UI thread
                                                                // until the player is ready, and start follows
                                                                // straight after it.
                                                                anymatePlayer.prepare();
                                                                anymatePlayer.start();
                                                            }

                                                            // Reached only when playback setup did not throw, so
                                                            // a failure leaves the previous sound type in
                                                            // appSettings.
                                                            appSettings.setSoundType(which);
                                                        } catch (Exception e) {
                                                        }

                                                    }
                                                })
                                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // Persists the in-memory choice, releases both
                                                            // players, then deletes the normal channel so that
                                                            // it is created again on the next successful login.
                                                            appSettings.putPreferenceInt("push_sound_type", appSettings.getSoundType());

                                                            basicPlayer.release();
                                                            anymatePlayer.release();

                                                            appSettings.deleteNormalChannel();
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        basicPlayer.release();
                                                        anymatePlayer.release();
                                                    }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    // Back or an outside tap cancels the dialog instead
                                                    // of pressing a button, so both players are released
                                                    // here as well.
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        basicPlayer.release();
                                                        anymatePlayer.release();
                                                    }
                                                })
                                                .show();
                                    } break;
                                }

                                // Closes the settings menu, while the sub-dialog shown from sMulti
                                // stays open.
                                dialog.dismiss();
                            }
                        }

                ).show();

                break;
            default:
                break;
        }
    }
}
