/*
 * Chooses, stores and reads today's delivery time. It picks a random hour from a fixed list and a
 * random minute, and saves them through TodayDeliveryTimeDao.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;

import jp.pelriza.ecnavixshufoo.dao.TodayDeliveryTimeDao;
import jp.pelriza.ecnavixshufoo.entities.TodayDeliveryTime;
import jp.pelriza.ecnavixshufoo.util.RandomUtil;

/**
 * 本日お届けに関する処理を行う
 */
public class TodayDeliveryTimeLogic {
	
	/**
	 * チラシの配信時間候補
	 */
	private static int[] DELIVERY_TIME_CANDIDATES = { 6, 7, 8, 9, 10, 11, 12 };

	
	private TodayDeliveryTimeDao todayDeliveryTimeDao = new TodayDeliveryTimeDao();
	
	/**
	 * 本日お届け時間を取得する
	 * @param context
	 * @return 本日お届け時間
	 */
	public TodayDeliveryTime getDeliveryHour(Context context) {
		return todayDeliveryTimeDao.getTodayDeliveryTime(context);
	}
	
	/**
	 * 本日お届け時間を更新する
	 * @param context
	 * @param todayDeliveryTime
	 */
	public void updateDeliveryHour(Context context, TodayDeliveryTime todayDeliveryTime) {
		todayDeliveryTimeDao.updateDeliveryTime(context, todayDeliveryTime);
	}
	
	/**
	 * 候補からランダムにお届け時間を返す
	 */
	public Integer getDeliveryTimeAuto() {
		// The index must lie in 0 to 6 for the array access. For example, an index of 3 picks 9
		// o'clock.
		int nextIdx = RandomUtil.getNextInt(DELIVERY_TIME_CANDIDATES.length);
		return DELIVERY_TIME_CANDIDATES[nextIdx];
	}
	

	/**
	 * お届け分を設定
	 */
	public Integer getDeliveryMinuteAuto() {
		// The bound passed is 60, one per minute of an hour.
		return RandomUtil.getNextInt(60);
	}

	/*
	 * 本日の時間設定を作る
	 */

	public TodayDeliveryTime createDeliveryTime(Context context) {
		// Builds a new setting with the leave flag on and the not-notice flag off. It saves it
		// over the stored one and returns the same object.
		TodayDeliveryTime todayDeliveryTime = new TodayDeliveryTime();
		todayDeliveryTime.setDeliveryTime(getDeliveryTimeAuto());
		todayDeliveryTime.setLeaveFlag(true);
		todayDeliveryTime.setNotNoticeFlag(false);
		todayDeliveryTime.setDeliveryMinute(getDeliveryMinuteAuto());
		todayDeliveryTimeDao.updateDeliveryTime(context, todayDeliveryTime);
		return todayDeliveryTime;
	}
	
}
