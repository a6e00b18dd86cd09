/*
 * Chooses, stores and reads tomorrow's delivery time. It picks a random evening hour of 20, 21 or
 * 22 and a random minute through TomorrowDeliveryTimeDao; createDeliveryTime both saves and
 * returns the new setting.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;

import jp.pelriza.ecnavixshufoo.dao.TomorrowDeliveryTimeDao;
import jp.pelriza.ecnavixshufoo.entities.TomorrowDeliveryTime;
import jp.pelriza.ecnavixshufoo.util.RandomUtil;

/**
 * 明日お届けに関する処理を行う
 */
public class TomorrowDeliveryTimeLogic {
	
	/**
	 * チラシの配信時間候補
	 */
	private static int[] DELIVERY_TIME_CANDIDATES = { 20, 21, 22 };

	
	private TomorrowDeliveryTimeDao tomorrowDeliveryTimeDao = new TomorrowDeliveryTimeDao();
	
	/**
	 * getDeliveryHourを行う
	 * @param context
	 * @return 明日お届け時間
	 */
	public TomorrowDeliveryTime getDeliveryHour(Context context) {
		return tomorrowDeliveryTimeDao.getTomorrowDeliveryTime(context);
	}
	
	/**
	 * updateDeliveryHourを行う
	 * @param context
	 * @param tomorrowDeliveryTime
	 */
	public void updateDeliveryHour(Context context, TomorrowDeliveryTime tomorrowDeliveryTime) {
		tomorrowDeliveryTimeDao.updateDeliveryTime(context, tomorrowDeliveryTime);
	}
	
	/**
	 * 候補からランダムにお届け時間を返す
	 */
	public Integer getDeliveryTimeAuto() {
		// The index must lie in 0 to 2. For example, an index of 1 picks 21 o'clock.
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
	 * 明日の時間設定を作る
	 */

	public TomorrowDeliveryTime createDeliveryTime(Context context) {
		// Each call draws a new random setting and overwrites the stored one, so calling it again
		// changes tomorrow's time. The leave flag is on and the not-notice flag is off.
		TomorrowDeliveryTime tomorrowDeliveryTime = new TomorrowDeliveryTime();
		tomorrowDeliveryTime.setDeliveryTimeTm(getDeliveryTimeAuto());
		tomorrowDeliveryTime.setLeaveFlagTm(true);
		tomorrowDeliveryTime.setNotNoticeFlagTm(false);
		tomorrowDeliveryTime.setDeliveryMinuteTm(getDeliveryMinuteAuto());
		tomorrowDeliveryTimeDao.updateDeliveryTime(context, tomorrowDeliveryTime);
		return tomorrowDeliveryTime;
	}
	
}
