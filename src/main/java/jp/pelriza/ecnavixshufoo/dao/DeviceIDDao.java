/*
 * Keeps one random UUID as the device ID in default shared preferences. The first call creates and
 * saves it, and later calls return the same value.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.UUID;

/**
 * 端末IDの保存・取得. 初回に作ってプリファレンスに保持する.
 */
public class DeviceIDDao {

	/** 端末ID (初期化でも残すキー) */
	private static final String KEY_DEVICE_ID = "DeviceId_VALUE";

	/**
	 * 端末IDを取得 (未作成なら作って保存する).
	 * @param context コンテキスト
	 * @return 端末ID
	 */
	public String getDeviceId(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceId = pref.getString(KEY_DEVICE_ID, null);
		// An empty stored string is treated like a missing one and replaced.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString();
			// commit() writes synchronously, so the new ID is saved before it is returned.
			pref.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}
}
