/*
 * Handles alarm, boot and package-replaced broadcasts by starting or stopping BeaconService, but
 * only while the boolean preference beacon is true. Alarm types 1 and 2 and boot start the
 * service, type 0 stops it, and a replacement of this app's package starts it when a url
 * preference is stored. Starting is skipped when the application object reports that the service
 * is already running.
 */
package com.ralnoro.anymate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 서비스 자동 종료 및 시작
 */
public class RestartService extends BroadcastReceiver {

    /**
     * Assigned only in onReceive, so startBeaconService must not run before a broadcast has
     * arrived.
     */
    Singleton app = null;

    public void startBeaconService(Context context) {
        if (!app.isBeaconServiceRunning()) {
            app.writeDebugLog("BeaconService 시작");

            Intent it = new Intent(context, BeaconService.class);

            // android 8 이상은 포그라운드 서비스로 시작
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, a background app may start the service only as a foreground
                // service.
                context.startForegroundService(it);
            } else {
                context.startService(it);
            }
        } else {
            app.writeDebugLog("서비스 동작 중");
        }
    }

    public void stopBeaconService(Context context) {
        // Stopping needs no running check; stopping a service that is not running does nothing.
        context.stopService(new Intent(context, BeaconService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (Singleton) context.getApplicationContext();

        new StringBuilder().append("브로드캐스트 리시버 수신: " + app.getPreferenceBoolean("beacon", false) + "");

        if (app.getPreferenceBoolean("beacon", false)) {
            String action = intent.getAction();
            new StringBuilder().append("브로드캐스트 리시버 수신 action: " + action);
            if (action.equals(app.getActionForType(2)) || action.equals(app.getActionForType(1)) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                new StringBuilder().append(intent.getAction() + " 으로 인해 BeaconService Start 예정");
                startBeaconService(context);
            } else if (action.equals(app.getActionForType(0))) {
                new StringBuilder().append(intent.getAction() + " 으로 인해 BeaconService Stop 예정");
                stopBeaconService(context);
            } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                try {
                    // Without data, the app's own package is assumed, so the check below passes.
                    String package_path = intent.getData() == null ? "package:" + context.getPackageName() : intent.getDataString();
                    if (package_path.lastIndexOf("package:") != -1) {
                        // 업데이트된 패키지명이 앱 패키지명과 같을 때만 서비스 시작
                        String updated_package = package_path.replace("package:", "");
                        // Matches when the app package name occurs anywhere in the updated name.
                        if (updated_package.lastIndexOf(app.getPackageName()) > -1){
                            app.writeDebugLog("RestartService : android.intent.action.PACKAGE_REPLACED Anymate 업그레이드");
                            // Without a stored url, the service is not started after an update.
                            if(app.getPreferenceString("url", null) != null){
                                app.writeDebugLog("RestartService : android.intent.action.PACKAGE_REPLACED 서버주소있음");
                                startBeaconService(context);
                            }
                        }
                    }
                } catch (Exception e) {
                    app.writeDebugLog("RestartService : android.intent.action.PACKAGE_REPLACED [ERROR] - " + e.toString());
                }
            }
        }
    }
}
