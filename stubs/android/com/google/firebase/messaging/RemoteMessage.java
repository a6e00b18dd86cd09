// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data of one delivered push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> mData = new HashMap<String, String>();

	/**
	 * Every extra of the delivered intent becomes a data entry, as its string value.
	 */
	public RemoteMessage(Bundle bundle) {
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value != null) {
				mData.put(key, value.toString());
			}
		}
	}

	public Map<String, String> getData() {
		return mData;
	}
}
