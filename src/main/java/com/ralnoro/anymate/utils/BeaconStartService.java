/*
 * Enters the foreground briefly with a minimum-priority notification on the beacon channel, starts
 * BeaconService, then removes the notification and stops itself on every start command.
 */
package com.ralnoro.anymate.utils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralnoro.anymate.R;

public class BeaconStartService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 서비스가 호출될 때마다 실행
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DeviceUtils.CHANNEL_BEACON);
        builder.setSmallIcon(R.drawable.ic_minimal_notification);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification = builder.build();
        long time = System.currentTimeMillis();

        // The notification id is the clock's last four digits, e.g. a time ending in 1234567 gives
        // 4567.
        startForeground((int) (time % 10000), notification);

        Intent intentBeacon = new Intent(this, BeaconService.class);
        startService(intentBeacon);

        stopForeground(true);
        stopSelf();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so this service is reached only through start
        // commands.
        return null;
    }

}
