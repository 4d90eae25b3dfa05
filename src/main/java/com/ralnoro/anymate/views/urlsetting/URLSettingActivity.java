/*
 * Lets the user enter a server address and port, checks them with the server, and saves them for
 * the login screen. On confirm, connectToServer cleans up the URL and port, shows the progress
 * dialog, and hands the request to a WebConnectTask with this activity as its callback. onResult
 * then reads the JSON reply. A success saves url, port and the company data, then opens
 * LoginActivity, after a company picker when more than one company came back. A failure goes
 * through the handler, which shows a message and clears the saved url and port. inputURL and
 * inputPortValue are shared across these steps, so a redirect retry can reuse them.
 */
package com.ralnoro.anymate.views.urlsetting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.DeviceUtils;
import com.ralnoro.anymate.utils.ResultCallback;
import com.ralnoro.anymate.utils.Singleton;
import com.ralnoro.anymate.utils.StringUtils;
import com.ralnoro.anymate.utils.WebConnectTask;
import com.ralnoro.anymate.views.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives server replies through ResultCallback.onResult and clicks on both buttons through
 * View.OnClickListener.
 */
public class URLSettingActivity extends FragmentActivity implements ResultCallback, View.OnClickListener {
    //userInput
    String inputURL, inputPortValue;
    /**
     * Filled in by ButterKnife.bind; the binding class also routes the port field's editor actions
     * to onEditorAction(int).
     */
    @BindView(R.id.input_url)
    EditText inputUrl;
    @BindView(R.id.input_port)
    EditText inputPort;
    @BindView(R.id.url_confirm)
    Button urlConfirm;
    @BindView(R.id.url_cancel)
    Button urlCancel;
    /**
     * Created at the end of onCreate, so it exists before any click or reply can use it.
     * connectToServer shows it and onResult dismisses it.
     */
    ProgressDialog progressDialog;
    private Singleton app;

    /**
     * Set by the single-choice list and read by the confirm button of the company dialog. It is
     * never reset, so a later dialog starts from the last choice, or 0 on first use.
     */
    int selectedCompIndex = 0;


    /**
     * Values compared with app.urlSettingMode by the cancel button: exitMode asks to close the
     * app, backMode just finishes this screen.
     */
    public int exitMode = 0;
    public int backMode = 1;

    /**
     * Set in onCreate and used from delayed runnables to show or hide the soft keyboard.
     */
    InputMethodManager imm;

    /**
     * Built with no Looper argument in a field initializer, so it binds to the UI thread's looper
     * and runs each message there. Codes: 0 length error, 1 malformed URL, 2 generic error, 3
     * unknown host, 4 timeout.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every error message first resets the mode to exitMode, so after a failure the cancel
            // button offers to close the app instead of just going back.
            app.urlSettingMode = exitMode;
            switch (msg.what) {
                case 0:
                    app.showToastWithDuration(URLSettingActivity.this, getResources().getString(R.string.url_lengthError), Toast.LENGTH_SHORT);
                    break;
                case 1:
                    app.showToastWithDuration(URLSettingActivity.this, getString(R.string.ERRORMSG_MalformedURLException), Toast.LENGTH_SHORT);
                    // Codes 1 to 4 clear the saved url and port, so a bad address is not kept;
                    // code 0 only shows the toast.
                    app.putPreferenceString("url", "");
                    app.putPreferenceString("port", "");
                    break;
                case 2:
                    app.putPreferenceString("url", "");
                    app.putPreferenceString("port", "");
                    app.showToastWithDuration(URLSettingActivity.this, getString(R.string.ERRORMSG_Exception), Toast.LENGTH_SHORT);
                    break;
                case 3:
                    app.putPreferenceString("url", "");
                    app.putPreferenceString("port", "");
                    app.showToastWithDuration(URLSettingActivity.this, getString(R.string.ERRORMSG_UnknownHostException), Toast.LENGTH_SHORT);
                    break;
                case 4:
                    app.putPreferenceString("url", "");
                    app.putPreferenceString("port", "");
                    app.showToastWithDuration(URLSettingActivity.this, getString(R.string.ERRORMSG_SocketTimeoutException), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    /**
     * CLEAR_TOP reuses a LoginActivity already in the task and drops the activities above it. This
     * screen then finishes with a left-in, right-out slide.
     */
    private void navigateToLogin() {
        Intent intent = new Intent(URLSettingActivity.this,
                LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    /**
     * isRedirected true skips rereading the fields, so the values onResult changed for the https
     * retry are used. Any exception here ends in the IOException toast.
     */
    private void connectToServer(boolean isRedirected) {
        try {
            // Dismissed first so a second request does not stack on one already showing, then
            // shown again for this request.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.cancel();
            }
            progressDialog.show();

            String basicportString = getString(R.string.url_basicport);
            String httpsportString = getString(R.string.url_httpsport);

            // Text is trimmed, so a field of only spaces counts as empty below.
            if (!isRedirected) {
                inputURL = inputUrl.getText().toString().trim();
                inputPortValue = inputPort.getText().toString().trim();
            }

            // An empty URL stops here, with one message when the port is empty too and another
            // when only the URL is missing.
            if (StringUtils.isEmpty(inputURL)) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
                if (StringUtils.isEmpty(inputPortValue)) {
                    app.showToastWithDuration(URLSettingActivity.this, getResources().getString(R.string.url_urlportlengthError), Toast.LENGTH_SHORT);
                } else {
                    app.showToastWithDuration(URLSettingActivity.this, getResources().getString(R.string.url_urllengthError), Toast.LENGTH_SHORT);
                }
                return;
            } else {
                // url/port 정제.
                if (!StringUtils.isEmpty(inputPortValue)) {
                    // With a port given, the URL only gets a scheme if it has neither. For
                    // example, "host" with url_httpsport becomes url_https + "host", and "host"
                    // with any other port becomes url_http + "host".
                    if (inputPortValue.equals(basicportString)) {
                        if (!inputURL.startsWith(getString(R.string.url_http))
                                && !inputURL.startsWith(getString(R.string.url_https))) {
                            inputURL = getString(R.string.url_http) + inputURL;
                        }
                    } else if (inputPortValue.equals(httpsportString)) {
                        if (!inputURL.startsWith(getString(R.string.url_https))
                                && !inputURL.startsWith(getString(R.string.url_http))) {
                            inputURL = getString(R.string.url_https) + inputURL;
                        }
                    } else {
                        if (!inputURL.startsWith(getString(R.string.url_https))
                                && !inputURL.startsWith(getString(R.string.url_http))) {
                            inputURL = getString(R.string.url_http) + inputURL;
                        }
                    }
                } else {
                    // With no port, it is taken from the scheme: a URL starting with url_https
                    // gets url_httpsport, and one starting with url_http keeps its text and gets
                    // url_basicport. Any other URL gets url_http prefixed and url_basicport.
                    if (!inputURL.startsWith(getString(R.string.url_http))) {
                        if (inputURL.startsWith(getString(R.string.url_https))) {
                            inputPortValue = httpsportString;
                        } else {
                            inputURL = getString(R.string.url_http)
                                    + inputURL;
                            inputPortValue = basicportString;
                        }
                    } else {
                        inputPortValue = basicportString;
                    }
                }

                // The request address comes from app.buildMainUrl, while the toast just below
                // builds its own text from the same two values.
                String requestURL = this.app.buildMainUrl(inputURL, inputPortValue);

                this.app.showToastWithDuration(this, inputURL + ":" + inputPortValue + "/m/main/", Toast.LENGTH_LONG);

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
                params.add(new BasicNameValuePair("event", DeviceUtils.getKeyCompArray()));

                // The same key/comp array is sent as the "event" parameter and passed to the task
                // as its own argument; the reply comes back through onResult.
                WebConnectTask task = new WebConnectTask(this, requestURL,
                        app.encodeParams(params), DeviceUtils.getKeyCompArray());
                task.callback = this;
            }
        } catch (Exception e) {
            this.app.showToastWithDuration(this, getString(R.string.ERRORMSG_IOException), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onResult(String result) {
        // The reply must be a JSON object with string fields RESULT and EVENT; EVENT equal to
        // R.string.ERROR marks a failure whose kind is in RESULT.
        try {
            // A null response means no reply and is reported as a generic error (code 2). A reply
            // missing RESULT or EVENT throws JSONException, which is caught below and reported the
            // same way.
            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog.cancel();
            }
            if (result == null) {
                handler.sendEmptyMessage(2);
            } else {

                JSONObject jsonObject = new JSONObject(result);
                String data_code = jsonObject.getString("RESULT");
                String data_event = jsonObject.getString("EVENT");

                if (data_event.equals(getString(R.string.ERROR))) {

                    // MalformedURLException shows the malformed-URL message (code 1), IOException
                    // the unknown-host message (code 3).
                    if (getString(R.string.MalformedURLException).equals(data_code))
                        handler.sendEmptyMessage(1);
                    else if (getString(R.string.IOException).equals(data_code))
                        handler.sendEmptyMessage(3);
                    else if (getString(R.string.Exception).equals(data_code)) {
                        handler.sendEmptyMessage(2);
                    } else if (getString(R.string.UnknownHostException).equals(data_code)) {
                        handler.sendEmptyMessage(3);
                    } else if (getString(R.string.SocketTimeoutException).equals(data_code)) {
                        handler.sendEmptyMessage(4);
                    } else if ("301".equals(data_code)) {
                        System.out.println("http to https redirected");
                        inputURL = inputURL.replace("http", "https");
                        inputPortValue = "443";
                        connectToServer(true);

                    }

                } else {

                    // The cleaned url and port are saved before the company data is parsed, so
                    // they stay saved even when parsing fails with code 1.
                    app.putPreferenceString("url", inputURL);
                    app.putPreferenceString("port", inputPortValue);

                    // 회사가 여러개가 넘어 왔을시 리스트로 보여준다.
                    try {
                        // parseCompanyList must return an object whose "code" and "name" entries
                        // parse as JSON arrays; the two arrays are indexed together, so position i
                        // in code matches position i in name.
                        JSONObject retObj = app.parseCompanyList(data_code);
                        final JSONArray code = new JSONArray(retObj.get("code").toString());
                        final JSONArray name = new JSONArray(retObj.get("name").toString());


                        // 회사가 두개 이상 넘어왔을 시 회사 선택화면이 실행됨.
                        if (name.length() > 1) {

                            // The company names are copied into a CharSequence array because
                            // setSingleChoiceItems takes that type; -1 below means no item starts
                            // checked.
                            final CharSequence[] compName = new CharSequence[(name.length())];

                            for (int i = 0; i < name.length(); i++) {

                                compName[i] = name.get(i).toString();
                            }


                            new AlertDialog.Builder(URLSettingActivity.this).setTitle(getResources().getString(R.string.setting_comp)).setSingleChoiceItems(compName,
                                    -1, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The tapped index is saved to preferences at once,
                                            // even if the dialog is then cancelled.
                                            selectedCompIndex = which;
                                            app.putPreferenceInt("selected_compListNum", selectedCompIndex);
                                        }
                                    }).setPositiveButton(getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                // Confirming without tapping an item uses the
                                                // current selectedCompIndex. On a JSONException
                                                // nothing is saved and the dialog just closes.
                                                setTitle("Anymate Mobile" + " - "
                                                        + name.get(selectedCompIndex).toString());

                                                app.putPreferenceString("comp_name", name.get(selectedCompIndex).toString());

                                                app.putPreferenceString("comp_code", code.get(selectedCompIndex).toString());

                                                navigateToLogin();
                                            } catch (JSONException e) {

                                            }
                                        }
                                    })
                                    .setNegativeButton(
                                            getResources().getString(R.string.cancel), null).show();

                        } else {
                            navigateToLogin();

                        }
                        // comp_data is saved in both branches, right after the dialog is shown or
                        // after the login screen is started.
                        app.putPreferenceString("comp_data", data_code);


                    } catch (Exception e) {
                        // Any parse failure in the company data, including a missing "code" or
                        // "name", is reported with the malformed-URL message.
                        handler.sendEmptyMessage(1);
                    }

                }
            }
        } catch (NullPointerException e) {
        } catch (JSONException e) {
            // A NullPointerException is caught and ignored with no message; a JSONException from a
            // malformed reply shows the generic error (code 2).
            handler.sendEmptyMessage(2);
        }

    }

    @Override
    public void onClick(View v) {
        // Reached only for urlConfirm and urlCancel, the two views this activity is registered on.
        switch (v.getId()) {
            case R.id.url_confirm:

                connectToServer(false);


                break;
            case R.id.url_cancel:
                // 모드에 따라 앱 종료 또는 뒤로가기.
                app.hideKeyboard(inputUrl, inputPort);
                // Any urlSettingMode other than exitMode or backMode makes this button do nothing.
                if (app.urlSettingMode == exitMode) {
                    new AlertDialog.Builder(URLSettingActivity.this).setCancelable(false).setTitle(R.string.exitDialog_title).setMessage(R.string.exitDialog_msg)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishAffinity();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();

                } else if (app.urlSettingMode == backMode) {

                    finish();
                    overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);

                }
                break;
            default:
                break;
        }
    }

    /**
     * The framework calls this only when the activity handles the change itself. The typed text is
     * read before setContentView, because that call replaces the views and their contents.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 입력받은 값 임시 저장후 화면 변경시 입력필드에 적용
        inputURL = inputUrl.getText().toString();
        inputPortValue = inputPort.getText().toString();
        setContentView(R.layout.layout_url);


        // Bind runs again so the fields point at the new layout's views, and the listeners must be
        // set again on them.
        ButterKnife.bind(this);

        urlConfirm.setOnClickListener(this);
        urlCancel.setOnClickListener(this);

        inputPort.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    connectToServer(false);
                    return true;
                }
                return false;
            }
        });


        // This replaces the editor-action listener that ButterKnife.bind just attached for
        // onEditorAction(int), since a TextView holds only one. It returns true for every action,
        // not only DONE.
        inputPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE)
                    connectToServer(false);
                return true;
            }
        });


        // The text saved before the new layout was set is written back into the new fields.
        if (!StringUtils.isEmpty(inputURL))
            inputUrl.setText(inputURL);

        if (!StringUtils.isEmpty(inputPortValue))
            inputPort.setText(inputPortValue);

        // url이 아직 설정되지 않았으면 url에 update
        if (StringUtils.isEmpty(inputURL)) {
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputUrl.requestFocus();
            inputUrl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(inputUrl, 0);
                }
            }, 30);

        } else { // port update
            // With a URL present, focus goes to the port field with the cursor at its end. The
            // keyboard is shown if the port is empty and hidden otherwise.
            inputPort.requestFocus();
            if (StringUtils.isEmpty(inputPortValue)) {
                inputPort.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(inputPort, 0);
                    }
                }, 30);

            } else {
                inputPort.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.hideSoftInputFromWindow(inputPort.getWindowToken(), 0);
                    }
                }, 30);
            }
            inputPort.setSelection(inputPortValue.length());
        }

    }

    /**
     * Setup runs in order: layout, Application instance, view binding, listeners, saved values,
     * focus, then the progress dialog.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // layout_url 레이아웃 연결

        setContentView(R.layout.layout_url);

        // 애플리케이션 인스턴스 가져오기
        app = (Singleton) getApplicationContext();

        // 버터나이프 사용을 위한 바인드.
        ButterKnife.bind(this);

        inputUrl.setTextColor(Color.BLACK);
        inputPort.setTextColor(Color.BLACK);


        urlConfirm.setOnClickListener(this);
        urlCancel.setOnClickListener(this);

        // Fetched before the delayed runnables below, which call it once the 30 ms delay has
        // passed.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        inputPort.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    connectToServer(false);
                    return true;
                }
                return false;
            }
        });


        // Also set after ButterKnife.bind, so it replaces the binding's listener for
        // onEditorAction(int); it returns true for every action.
        inputPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE)
                    connectToServer(false);
                return true;
            }
        });


        // Saved values are empty after a failed check, because the handler clears them, so the
        // user starts again from blank fields.
        inputURL = app.getPreferenceString("url", "");
        inputPortValue = app.getPreferenceString("port", "");


        if (!"".equals(inputURL)) {
            inputUrl.setText(inputURL);
        }

        if (!"".equals(inputPortValue)) {
            inputPort.setText(inputPortValue);
        }

        if (StringUtils.isEmpty(inputURL)) {
            // 이젠 url을 입력.
            inputUrl.requestFocus();

            inputUrl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(inputUrl, 0);
                }
            }, 30);

        } else {
            // 이젠 port을 입력.
            inputPort.requestFocus();
            // The cursor goes to the end of the saved port; an empty port gives position 0.
            inputPort.setSelection(inputPortValue.length());
            if (!StringUtils.isEmpty(inputPortValue)) {
                inputPort.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.hideSoftInputFromWindow(inputPort.getWindowToken(), 0);
                    }
                }, 30);

            }
        }

        // The dialog shows a fixed title and wait message; it is shown and dismissed only by
        // connectToServer and onResult.
        progressDialog = new ProgressDialog(URLSettingActivity.this);
        progressDialog.setTitle("URL 설정");
        progressDialog.setMessage("입력 정보 확인중 입니다. 잠시만 기다려 주세요.");
    }


    // 안드로이드 백버튼을 눌렀을 때 호출
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always offers to close the app, whatever urlSettingMode is. Returning true stops
        // the default back handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(URLSettingActivity.this).setCancelable(false).setTitle(getString(R.string.exitDialog_title)).setMessage(getString(R.string.exitDialog_msg))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAffinity();
                        }
                    }).setNegativeButton(getString(R.string.cancel), null).show();

            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returning false leaves the action to the default handling once the request has started. This
     * method only runs while the binding's listener is still set on the field.
     */
    @OnEditorAction(R.id.input_port)
    public boolean onEditorAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            connectToServer(false);
        }
        return false;
    }


    /**
     * Takes a View, the form used for XML onClick handlers. Unlike the cancel branch of onClick,
     * it always goes to the login screen, whatever urlSettingMode is.
     */
    public void urlCancelButtonClick(View v) {
        app.hideKeyboard(inputUrl, inputPort);
        navigateToLogin();
    }

    /**
     * Same path as the confirm button in onClick, always reading the fields fresh.
     */
    public void urlConfirmButtonClick(View v) {
        connectToServer(false);
    }

}
