// Stand-in for Firebase's FirebaseApp: there is no Firebase project here, so initialising only yields the
// process-wide app object.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp sInstance;

	private FirebaseApp() {}

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseApp();
		}
		return sInstance;
	}
}
