package com.ralnoro.anymate.views.main.setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

class PushTestTask implements Runnable{
	final PushTestListener li;

	PushTestTask(PushTestListener l){
		li = l;
	}

	public void run() {
		try {
			if(li.url != null){
				if(li.port != null){
					URL urlAddressForPushTest;
					if(li.port.equals("80"))
					{
						urlAddressForPushTest = new URL(li.url + "/m/main/?event=self_push&device_id=" + li.deviceId);
					}
					else
					{
						urlAddressForPushTest = new URL(li.url + ":" + li.port + "/m/main/?event=self_push&device_id=" + li.deviceId);
					}

					InputStream in = urlAddressForPushTest.openStream();
					in.close();
				}
				else{
					// 포트가 없으면 응답을 파일로 저장
					try (InputStream is = new URL(li.url + "/m/main/?event=self_push&device_id=" + li.deviceId).openStream();
						 OutputStream output = new FileOutputStream(new File("/storage/emulated/0/Download/test.txt"))) {
						byte [] b = new byte[1024];
						int read;
						while ((read=is.read(b)) > 0) {
							output.write(b, 0, read);
						}
					}
				}
			}
			}
		catch (Exception e) {

		}
	}
}
