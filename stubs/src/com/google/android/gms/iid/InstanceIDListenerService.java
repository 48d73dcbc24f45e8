/*
 * Stand-in for Play services' com.google.android.gms.iid.InstanceIDListenerService
 * (play-services-iid), which no registry here serves. Started with ACTION_TOKEN_REFRESH, it calls
 * onTokenRefresh().
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
	public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
			onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
