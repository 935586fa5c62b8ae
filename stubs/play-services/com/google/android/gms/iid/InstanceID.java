// Stand-in for Google Play services' InstanceID, which can't be had here (no push service): it makes
// the token on the device and keeps it for the install, so the app's registration code runs.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences store;

	private InstanceID(Context context) {
		store = context.getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		String key = authorizedEntity + "/" + scope;
		String token = store.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			store.edit().putString(key, token).commit();
		}
		return token;
	}
}
