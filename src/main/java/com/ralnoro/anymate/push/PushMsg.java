/*
 * Full-screen activity that shows a push message over the lock screen, lights the screen for up to
 * ten seconds and closes itself after ten seconds. onCreate reads the date, message and URL extras
 * sent by FirebaseMessagingService and stores the URL on the Singleton. The confirm button
 * launches the app so it can open that URL, while cancel and back discard it. PushMsg_ViewBinding
 * wires the two buttons to clickButton and touchButton.
 */
package com.ralnoro.anymate.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.ralnoro.anymate.R;
import com.ralnoro.anymate.utils.Singleton;

public class PushMsg extends Activity {
    @BindView(R.id.push_comp_name) TextView push_comp_name;
    @BindView(R.id.push_msg_date) TextView push_msg_date;
    @BindView(R.id.push_msg_text) TextView push_msg_text;
    @BindView(R.id.confirm) TextView confirm;
    @BindView(R.id.cancel) TextView cancel;
    Singleton singleton;
    int normalColor = Color.parseColor("#2D4260");
    int pressedColor = Color.parseColor("#0D1521");
    /**
     * Started when the activity object is constructed, before onCreate, so the ten seconds count
     * from creation; onTick does nothing, and onFinish drops the lock-screen flags and closes the
     * activity.
     */
    CountDownTimer finishTimer = new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            finish();
        }
    }.start();

    @OnClick({R.id.confirm, R.id.cancel})
    public void clickButton(View v) {
        switch(v.getId()) {
            case R.id.confirm:
                // Confirm cancels all notifications, sets the flags the app checks to open the
                // push URL, and starts the app on a cleared task that stays out of recents.
                singleton.getNotificationManager().cancelAll();
                singleton.setReadyFlag(true);
                singleton.putPreferenceBoolean("showPushURL", true);
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
            case R.id.cancel:
                singleton.getNotificationManager().cancelAll();
                // Cancel clears the stored URL and ends the whole app process, not just this
                // screen.
                singleton.setPushUrl("");
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
        }
    }

    @OnTouch({R.id.confirm, R.id.cancel})
    public boolean touchButton(View v, MotionEvent event) {
        switch(v.getId()) {
            case R.id.confirm:
            case R.id.cancel:
                // Only MOVE and UP change the background; DOWN leaves it as it is. Returning false
                // lets the click listener still fire.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.setBackgroundColor(pressedColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(normalColor);
                        break;
                    default:
                        break;
                }
                break;
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the activity appear over the keyguard and turn the screen on, and
        // KEEP_SCREEN_ON holds it on while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.push_msg);
        ButterKnife.bind(this);

        singleton = (Singleton) getApplication();

        // Header text is the app name plus the comp_name preference, with a fallback string when
        // that preference is unset.
        String compName = getString(R.string.app_name) + " - " + singleton.getPreferenceString("comp_name", "2131689525 Mobile");
        /**
         * 화면이 켜져 있지 않으면 잠시 켠다
         */
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        try {
            // The wake lock is taken with a 10000 ms timeout and only when the screen is off, so
            // it releases itself on the same ten-second span as finishTimer; ON_AFTER_RELEASE
            // keeps the screen lit briefly after release.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "anymate:anymate");

            if (!powerManager.isScreenOn()) {
                wakeLock.acquire(10000L);
            }
        } catch (NullPointerException e) {
        }

        String date = getIntent().getStringExtra("date");
        String msg = getIntent().getStringExtra("msg");
        // A missing url extra becomes an empty string, so this screen never stores null as the
        // push URL.
        singleton.setPushUrl(getIntent().getStringExtra("url") == null ? "" : getIntent().getStringExtra("url"));

        push_msg_date.setText(date);
        push_msg_text.setText(msg);
        push_comp_name.setText(compName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back discards the URL and closes; the media stop key is consumed by returning true;
        // every other key returns false without reaching the superclass handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                singleton.setPushUrl("");
                finish();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return true;
            default:
                break;
        }
        return false;
    }
}
