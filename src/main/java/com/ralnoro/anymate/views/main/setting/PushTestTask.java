/*
 * Sends the self-push request built from its listener's url, port and device id. With a port set,
 * it opens and closes the stream only to trigger the server; otherwise it copies the response body
 * into a file. Any failure is swallowed silently.
 */
package com.ralnoro.anymate.views.main.setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

class PushTestTask implements Runnable{
	final PushTestListener listener;

	PushTestTask(PushTestListener listener){
		this.listener = listener;
	}

	public void run() {
		try {
			if(listener.url != null){
				if(listener.port != null){
					URL urlAddressForPushTest;
					// Port "80" is left out of the URL and any other port is inserted, e.g. port
					// "8080" gives url + ":8080/m/main/?event=self_push&device_id=" + deviceId.
					if(listener.port.equals("80"))
					{
						urlAddressForPushTest = new URL(listener.url + "/m/main/?event=self_push&device_id=" + listener.deviceId);
					}
					else
					{
						urlAddressForPushTest = new URL(listener.url + ":" + listener.port + "/m/main/?event=self_push&device_id=" + listener.deviceId);
					}

					InputStream in = urlAddressForPushTest.openStream();
					in.close();
				}
				else{
					// 포트가 없으면 응답을 파일로 저장
					try (InputStream is = new URL(listener.url + "/m/main/?event=self_push&device_id=" + listener.deviceId).openStream();
						 OutputStream output = new FileOutputStream(new File("/storage/emulated/0/Download/test.txt"))) {
						byte [] b = new byte[1024];
						int read;
						// read returns -1 at end of stream, which ends the copy; each chunk
						// written is at most 1024 bytes.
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
