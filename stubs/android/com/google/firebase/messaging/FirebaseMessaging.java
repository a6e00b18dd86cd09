// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the token is made once at random for this
// install and kept in the stand-in's own preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

import jp.pelriza.ecnavixshufoo.ShufooApp;

public class FirebaseMessaging {

	private static final String PREFS = "firebase_messaging_stand_in";
	private static final String KEY_TOKEN = "token";

	private static FirebaseMessaging sInstance;

	private FirebaseMessaging() {}

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	/**
	 * The application object exists from its constructor on, so the token is available from
	 * ShufooApp.onCreate.
	 */
	public synchronized Task<String> getToken() {
		SharedPreferences sp = ShufooApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = sp.getString(KEY_TOKEN, null);
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			token = sb.toString();
			sp.edit().putString(KEY_TOKEN, token).commit();
		}
		return Tasks.forResult(token);
	}
}
