/*
 * Holds login state in one eagerly created instance. The login token is kept in default shared
 * preferences, so hasDone survives restarts. Point, message and status live only in fields of that
 * instance and return to their initial values when the process starts again. succeeded, failed and
 * logout each set token, message and status together, so the three stay consistent.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;

public class LoginStatus {

	private final static String KEY_POINT_TLSC = "key_point_tlsc_";
	private final static String KEY_POINT_LOTS = "key_point_lots_";

	private static LoginStatus mInstance = new LoginStatus();

	public final static int UNKNOWN = 0;
	public final static int SUCCESS = 1;
	public final static int ERROR = 2;

	private String mPoint = "-";

	private String mMessage = "";
	private int mStatus = UNKNOWN;

	private LoginStatus() {
	}

	public static LoginStatus getInstance() {
		return mInstance;
	}

	public void init(Context context) {

		// Resets the token, point and status but leaves the last message as it was.
		setTlsc("", context);
		mPoint = "-";
		mStatus = UNKNOWN;
	}

	public boolean hasDone(Context context) {
		// True only when a non-empty token is stored; failed, logout and init all store an empty
		// one.
		return !TextUtils.isEmpty(getTlsc(context));
	}

	public void succeeded(String tlsc, Context context) {
		setTlsc(tlsc, context);
		setMessage("");
		setStatus(SUCCESS);
	}

	public void failed(Context context, String message) {
		setTlsc("", context);
		setMessage(message);
		setStatus(ERROR);
	}

	/**
	 * Unlike failed, this also removes the stored lots point preference.
	 */
	public void logout(Context context) {
		setStatus(UNKNOWN);
		setTlsc("", context);
		setMessage("");

		// ログアウトした時もポイントは消す
		clearLotsPoint(context);
	}

	private void setTlsc(String tlsc, Context context) {

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		edit.putString(KEY_POINT_TLSC, tlsc);
		edit.commit();
	}

	public String getTlsc(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_POINT_TLSC, "");
	}

	public String getCoid(Context context) {

		return EncryptionManager.getInstance(context).getDecryptString(
				Constants.KEY_CHIRASHI_APP_USER_ID, "");
	}

	public void setPoint(String point) {
		mPoint = point;
	}

	public String getPoint() {
		return mPoint;
	}

	public void setStatus(int status) {

		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public static void clearLotsPoint(Context context) {
		// Removes the key instead of writing a value, so a later read gets whatever default the
		// reader supplies.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		edit.remove(KEY_POINT_LOTS);
		edit.commit();
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

}
