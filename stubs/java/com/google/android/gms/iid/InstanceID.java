/*
 * Stand-in for Google Play services' InstanceID (push tokens), which cannot be had here.
 * It keeps one random token per sender and scope in the app's own preferences:
 * getToken gives it (making it the first time), deleteToken forgets it.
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
		prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		prefs.edit().remove(authorizedEntity + "|" + scope).commit();
	}
}
