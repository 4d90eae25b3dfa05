/*
 * Opened from a notification, it cancels the notification whose id arrives as an extra, then
 * brings an existing app task to the front or launches the app, and finally finishes itself
 * through a handler message.
 */
package com.ralnoro.anymate.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * 알림을 취소하고, 앱을 맨 앞으로 가져오거나 실행한다.
 */
public class NotificationActivity extends FragmentActivity {
    Singleton app;

    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICAION_ID";

    public void bringAppToFront() {
        // 앱의 태스크를 찾았는지 여부
        int foundTask = 0;
        // foundTask ends as 1 when an app task not topped by this activity is seen; otherTaskCount
        // counts tasks of other packages seen so far.
        int otherTaskCount = 0;
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo task : tasks) {
                // Tasks are scanned most recent first: e.g. for [this activity's task, another
                // app, an app task], the first is skipped, the second is counted and the third is
                // moved to the front, so nothing is launched.
                if (otherTaskCount == 0 && task.topActivity.getClassName().indexOf(getLocalClassName()) > -1) {
                    Log.d("test", "1");
                    foundTask = 0;
                    continue;
                }
                // An app task at the head that is topped by another activity is already in front,
                // so it only sets the flag.
                if (otherTaskCount == 0 && task.topActivity.getClassName().indexOf(getLocalClassName()) <= -1 && task.topActivity.getPackageName().indexOf(getPackageName()) > -1) {
                    Log.d("test", "2");
                } else if (otherTaskCount > 0 && task.topActivity.getPackageName().indexOf(getPackageName()) > -1) {
                    Log.d("test", "3");
                    am.moveTaskToFront(task.id, 0);
                } else {
                    otherTaskCount++;
                    continue;
                }
                foundTask = 1;
            }
            // No other app task was found, so the package's launch intent starts the app fresh.
            if (foundTask == 0) {
                Log.d("test", "4");
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(intent);
            }

            // Message 1 finishes the activity; a NullPointerException above skips this step and
            // leaves the activity open.
            handler.sendEmptyMessage(1);
        } catch (NullPointerException e) {
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    handler.sendEmptyMessage(1);
                    break;
                case 1:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Singleton) getApplication();

        Intent intent = getIntent();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra gives id -1.
        nm.cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));

        // 앱이 실행된 상태이면 맨 앞으로 가져오고, 그렇지 않으면 실행한다.
        bringAppToFront();
    }

}
