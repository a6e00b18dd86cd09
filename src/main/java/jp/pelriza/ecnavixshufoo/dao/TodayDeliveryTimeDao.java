/*
 * Saves and loads today's delivery settings in the app's default SharedPreferences, under the
 * fixed keys below, mapping them to and from a TodayDeliveryTime. Reading fills each field with
 * the stored value or a Constants default. Writing stores each nullable value, or removes its key
 * when the value is null, so the next read returns the default for that field.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.TodayDeliveryTime;

/**
 * 本日の配信時間の保存・取得.
 */
public class TodayDeliveryTimeDao {

	/**
	 * 本日の配信時間.
	 */
	private static final String KEY_TD_DELIVERY_TIME = "DeliveryTime";
	/**
	 * 本日の配信しない指定状態.
	 */
	private static final String KEY_TD_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlag";
	/**
	 * 本日のLeaveフラグ.
	 */
	private static final String KEY_TD_LEAVE_FLAG = "DeliveryTimeLeaveFlag";
	/**
	 * 本日の配信時間(分).
	 */
	private static final String KEY_TD_DELIVERY_MINUTE = "DeliveryTimeMinute";
	/**
	 * 本日の通知チェック状態.
	 */
	private static final String KEY_NOTICE_FLAG = "DeliveryNoticeFlag";

	/**
	 * 本日の配信時間を取得.
	 * @param context コンテキスト
	 * @return 本日の配信時間
	 */
	public TodayDeliveryTime getTodayDeliveryTime(final Context context) {

		// This stays false, and null is returned, only if getDefaultSharedPreferences returned
		// null.
		boolean existFlag = false;
		TodayDeliveryTime todayDeliveryTime = new TodayDeliveryTime();

		SharedPreferences sharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(context);

		// Keys that have never been written come back as the Constants defaults, so an untouched
		// install still gets a fully filled object.
		if (sharedPreferences != null) {
			existFlag = true;

			// 本日の配信時間取得
			todayDeliveryTime.setDeliveryTime(
				sharedPreferences.getInt(KEY_TD_DELIVERY_TIME, Constants.DEFAULT_DELIVERY_TIME));

			todayDeliveryTime.setNotNoticeFlag(
				sharedPreferences.getBoolean(KEY_TD_NOT_NOTICE_FLAG, Constants.DEFAULT_NOT_NOTICE_FLAG));

			todayDeliveryTime.setLeaveFlag(
				sharedPreferences.getBoolean(KEY_TD_LEAVE_FLAG, Constants.DEFAULT_LEAVE_FLAG));

			todayDeliveryTime.setDeliveryMinute(
				sharedPreferences.getInt(KEY_TD_DELIVERY_MINUTE, Constants.DEFAULT_DELIVERY_MINUTE));

			//今日の通知チェック状態
			todayDeliveryTime.setDeliveryNoticeFlag(
				sharedPreferences.getBoolean(KEY_NOTICE_FLAG, Constants.DEFAULT_NOTICE_FLAG));
		}

		if (!existFlag) {
			todayDeliveryTime = null;
		}

		return todayDeliveryTime;
	}

	/**
	 * 本日配信時間変更.
	 * @param context コンテキスト
	 * @param todayDelTime 本日の配信時間
	 */
	public void updateDeliveryTime(final Context context,
			final TodayDeliveryTime todayDelTime) {

		SharedPreferences.Editor editor = PreferenceManager.
				getDefaultSharedPreferences(context).edit();

		// A null value removes the key, so the next getTodayDeliveryTime returns
		// DEFAULT_DELIVERY_TIME for it.
		Integer deliveryTime = todayDelTime.getDeliveryTime();
		if (deliveryTime == null) {
			editor.remove(KEY_TD_DELIVERY_TIME);
		} else {
			editor.putInt(KEY_TD_DELIVERY_TIME, deliveryTime);
		}

		Boolean notNoticeFlag = todayDelTime.getNotNoticeFlag();
		if (notNoticeFlag == null) {
			editor.remove(KEY_TD_NOT_NOTICE_FLAG);
		} else {
			editor.putBoolean(KEY_TD_NOT_NOTICE_FLAG, notNoticeFlag);
		}

		Boolean leaveFlag = todayDelTime.getLeaveFlag();
		if (leaveFlag == null) {
			editor.remove(KEY_TD_LEAVE_FLAG);
		} else {
			editor.putBoolean(KEY_TD_LEAVE_FLAG, leaveFlag);
		}

		Integer deliveryMinute = todayDelTime.getDeliveryMinute();
		if (deliveryMinute == null) {
			editor.remove(KEY_TD_DELIVERY_MINUTE);
		} else {
			editor.putInt(KEY_TD_DELIVERY_MINUTE, deliveryMinute);
		}

		//本日の通知チェック状態
		editor.putBoolean(KEY_NOTICE_FLAG, todayDelTime.getDeliveryNoticeFlag());

		// commit writes the changes synchronously before returning; its boolean result is not
		// checked.
		editor.commit();
	}
}
