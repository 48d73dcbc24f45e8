/*
 * Stand-in for Play services' com.google.android.gms.iid.InstanceID (play-services-iid), which no
 * registry here serves. Only what PushUtil calls. A token is made on the device: a random id kept
 * in the app's private SharedPreferences, one per sender and scope, so it stays the same per install.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			if (!prefs.edit().putString(key, token).commit())
				throw new IOException("cannot store the token");
		}
		return token;
	}
}
