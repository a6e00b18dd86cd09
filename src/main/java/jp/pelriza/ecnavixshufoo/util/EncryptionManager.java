/*
 * Stores strings encrypted with AES-GCM in the default SharedPreferences under keys the caller
 * chooses. One key is generated on first use and kept in a separate preferences file. getInstance
 * builds a single instance lazily, and its constructor loads or creates the key that
 * putEncryptString and getDecryptString then share. Each stored value is the Base64 of a random IV
 * followed by the ciphertext and its tag.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ログイン情報などを暗号化してデフォルトのSharedPreferencesに保存する
 * <p>
 * 値はAES(GCM)で暗号化し、「IV + 暗号文」をBase64にして指定キーで保存する。
 * 鍵はアプリ専用のSharedPreferences(デフォルトとは別)に一度だけ生成して保持する。
 * </p>
 */
public class EncryptionManager {

	/** 鍵を保持するSharedPreferencesの名前 */
	private static final String PREF_NAME_KEY = "encryption_manager";
	/** 鍵の保存キー */
	private static final String KEY_SECRET = "secret_key";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * Uses a 12-byte IV and a 128-bit tag; the IV length also marks where the ciphertext starts in
	 * stored data.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;

	private static EncryptionManager sInstance = null;

	private final Context mContext;
	private final SecretKey mKey;

	private EncryptionManager(Context context) {
		// Keeping the application context lets the static instance outlive any Activity passed in
		// without holding on to it.
		mContext = context.getApplicationContext();
		mKey = loadKey();
	}

	public static synchronized EncryptionManager getInstance(Context context) {
		// Only the first call's context is used; later calls get the same instance whatever
		// context they pass.
		if (sInstance == null) {
			sInstance = new EncryptionManager(context);
		}
		return sInstance;
	}

	/**
	 * 復号した値を取得する
	 * @param key 保存キー
	 * @param def 未保存または復号できない場合の値
	 */
	public String getDecryptString(String key, String def) {
		String stored = PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, null);
		if (stored == null) {
			return def;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first IV_LENGTH bytes are the IV and the rest is ciphertext plus tag. An altered
			// value or a different key fails the tag check, and def is returned.
			cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		}
	}

	/**
	 * 値を暗号化して保存する
	 * @param key 保存キー
	 * @param value 値
	 */
	public void putEncryptString(String key, String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// Each value gets a new random IV, because GCM needs a unique IV for each encryption
			// under one key.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_LENGTH, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);

			// commit writes synchronously. A null value throws in getBytes, and that is only
			// printed, leaving any old value in place.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
					.putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 鍵を読み込む(なければ生成して保存する)
	 */
	private SecretKey loadKey() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME_KEY, Context.MODE_PRIVATE);
		String encoded = pref.getString(KEY_SECRET, null);
		if (encoded != null) {
			return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
		}
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			SecretKey key = generator.generateKey();
			// The new key is committed before first use, so values encrypted with it can still be
			// decrypted after a restart.
			pref.edit().putString(KEY_SECRET, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
			return key;
		} catch (Exception e) {
			// A key generation failure propagates out of the constructor, so getInstance throws
			// and sInstance stays null.
			throw new IllegalStateException(e);
		}
	}
}
