/*
 * Fills the manager's messengers when the service binds and clears them when it disconnects. The
 * manager's isBound reads serviceMessenger, so this connection decides whether requests can be
 * sent.
 */
package com.vellatra.recosdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class ManagerServiceConnection implements ServiceConnection {

    final RecoBeaconManager manager;

    ManagerServiceConnection(RecoBeaconManager manager){
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Both messengers must be set before sendConfiguration, which hands them to
        // BeaconUtils.sendMessage. Replies from the service arrive at RegionMessageHandler.
        manager.serviceMessenger = new Messenger(service);
        manager.replyMessenger = new Messenger(new RegionMessageHandler(manager));

        // send Configuration for ServiceSettings(BackgroundRangingEnabled, BackgroundMonitoringEnabled, bind count)
        manager.sendConfiguration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.serviceMessenger = null;
        manager.replyMessenger = null;
    }
}
