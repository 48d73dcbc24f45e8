/*
 * Stand-in for Play services' com.google.android.gms.gcm.GcmListenerService (play-services-gcm),
 * which no registry here serves. A delivered message is the start intent's extras: "from" (the
 * sender) and the message's data as the other extras; onMessageReceived gets both.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
