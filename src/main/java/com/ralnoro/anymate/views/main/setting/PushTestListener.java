/*
 * Dialog button handler that keeps the push-test url, port and device id, and on click runs a
 * PushTestTask on a new daemon thread so the network request stays off the UI thread.
 */
package com.ralnoro.anymate.views.main.setting;

import android.content.DialogInterface;

class PushTestListener implements DialogInterface.OnClickListener{
	final Setting.SettingListView.ListViewAdapter adapter;
	final String url;
	final String port;
	final String deviceId;
	PushTestListener(Setting.SettingListView.ListViewAdapter adapter, String url, String port, String deviceId) {
		this.adapter = adapter;
		this.url = url;
		this.port = port;
		this.deviceId = deviceId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try{
			Thread thread = new Thread(new PushTestTask(this));
			// Daemon, so this thread does not keep the process alive on its own.
			thread.setDaemon(true);
			thread.start();
		}catch (Exception e){

		}
	}
}
