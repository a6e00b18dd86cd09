/*
 * Saves and loads tomorrow's delivery settings with the same pattern as TodayDeliveryTimeDao, but
 * under keys ending in "Tm" and without a notice-flag key. Reading uses the same Constants
 * defaults as today's settings. Writing removes the key of each null value so the default applies
 * on the next read.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.TomorrowDeliveryTime;

/**
 * 明日配信時間管理.
 */
public class TomorrowDeliveryTimeDao {

	/**
	 * 明日の配信時間.
	 */
	private static final String KEY_TM_DELIVERY_TIME = "DeliveryTimeTm";
	/**
	 * 明日の配信しない状態.
	 */
	private static final String KEY_TM_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlagTm";
	/**
	 * 明日のLeaveフラグ.
	 */
	private static final String KEY_TM_LEAVE_FLAG = "DeliveryTimeLeaveFlagTm";
	/**
	 * 明日の配信時間(分).
	 */
	private static final String KEY_TM_DELIVERY_MINUTE = "DeliveryTimeMinuteTm";

	/**
	 * コンストラクタ.
	 */
	public TomorrowDeliveryTimeDao() {
		// Nothing to do.
	}

	/**
	 * 明日の配信時間を取得.
	 * @param context コンテキスト
	 * @return 明日の配信時間
	 */
	public TomorrowDeliveryTime getTomorrowDeliveryTime(final Context context) {

		// This stays false, and null is returned, only when no default SharedPreferences could be
		// obtained.
		boolean existFlag = false;
		TomorrowDeliveryTime tomorrowDeliveryTime = new TomorrowDeliveryTime();
		SharedPreferences sharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(context);

		// Each missing key falls back to the same default used for today's value.
		if (sharedPreferences != null) {
			existFlag = true;
			// 明日の配信時間取得
			tomorrowDeliveryTime.setDeliveryTimeTm(
				sharedPreferences.getInt(KEY_TM_DELIVERY_TIME, Constants.DEFAULT_DELIVERY_TIME));

			tomorrowDeliveryTime.setNotNoticeFlagTm(
				sharedPreferences.getBoolean(KEY_TM_NOT_NOTICE_FLAG, Constants.DEFAULT_NOT_NOTICE_FLAG));

			tomorrowDeliveryTime.setLeaveFlagTm(
				sharedPreferences.getBoolean(KEY_TM_LEAVE_FLAG, Constants.DEFAULT_LEAVE_FLAG));

			tomorrowDeliveryTime.setDeliveryMinuteTm(
				sharedPreferences.getInt(KEY_TM_DELIVERY_MINUTE, Constants.DEFAULT_DELIVERY_MINUTE));
		}

		if (!existFlag) {
			tomorrowDeliveryTime = null;
		}

		return tomorrowDeliveryTime;
	}

	/**
	 * 明日配信時間変更.
	 * @param context コンテキスト
	 * @param tomorrowDelTime 明日の配信時間
	 */
	public void updateDeliveryTime(final Context context,
			final TomorrowDeliveryTime tomorrowDelTime) {

		SharedPreferences.Editor editor = PreferenceManager.
				getDefaultSharedPreferences(context).edit();

		// A null value removes the key, so the next read falls back to DEFAULT_DELIVERY_TIME.
		Integer deliveryTime = tomorrowDelTime.getDeliveryTimeTm();
		if (deliveryTime == null) {
			editor.remove(KEY_TM_DELIVERY_TIME);
		} else {
			editor.putInt(KEY_TM_DELIVERY_TIME, deliveryTime);
		}

		Boolean notNoticeFlag = tomorrowDelTime.getNotNoticeFlagTm();
		if (notNoticeFlag == null) {
			editor.remove(KEY_TM_NOT_NOTICE_FLAG);
		} else {
			editor.putBoolean(KEY_TM_NOT_NOTICE_FLAG, notNoticeFlag);
		}

		Boolean leaveFlag = tomorrowDelTime.getLeaveFlagTm();
		if (leaveFlag == null) {
			editor.remove(KEY_TM_LEAVE_FLAG);
		} else {
			editor.putBoolean(KEY_TM_LEAVE_FLAG, leaveFlag);
		}

		Integer deliveryMinute = tomorrowDelTime.getDeliveryMinuteTm();
		if (deliveryMinute == null) {
			editor.remove(KEY_TM_DELIVERY_MINUTE);
		} else {
			editor.putInt(KEY_TM_DELIVERY_MINUTE, deliveryMinute);
		}

		// All four changes are written together and synchronously; the result of commit is not
		// checked.
		editor.commit();
	}
}
