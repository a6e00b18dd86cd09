/*
 * Decides whether a resumed screen may carry on, using one static pause time. Callers record it
 * with updateLastPauseDate on pause and ask isAliveActivity on resume. clearLastPauseDate forgets
 * it, so the next check passes. The field is shared by every screen, so the latest pause
 * overwrites any earlier one.
 */
package jp.pelriza.ecnavixshufoo.util;

import java.util.Calendar;
import java.util.Date;

import jp.pelriza.ecnavixshufoo.constants.Constants;

/**
 * 裏に回っていた時間をチェックし、画面を続けてよいかを判定する
 * <p>
 * 一時停止した時刻から LIMIT_SLEEP_TIME(1時間)を超えて再開した場合、
 * または一時停止中に ACTIITY_RESET_TIME(6:00)をまたいだ場合は、先頭(起動画面)からやり直す。
 * </p>
 */
public class ActivityResumeChecker {

	/** 最後に一時停止した時刻(null = 記録なし) */
	private static Date sLastPauseDate = null;

	private ActivityResumeChecker() {
	}

	/**
	 * 画面を続けてよいか
	 * @return 一時停止の記録がない、または上限内の再開ならtrue
	 */
	public static boolean isAliveActivity() {
		if (sLastPauseDate == null) {
			return true;
		}
		final long pause = sLastPauseDate.getTime();
		final long now = System.currentTimeMillis();

		// スリープさせる時間を超えた
		if (now - pause > toMillis(Constants.LIMIT_SLEEP_TIME)) {
			return false;
		}

		// 直近の先頭に戻す時刻(今日、まだなら昨日の06:00:00)
		Calendar reset = Calendar.getInstance();
		reset.setTimeInMillis(now);
		reset.set(Calendar.HOUR_OF_DAY, 0);
		reset.set(Calendar.MINUTE, 0);
		reset.set(Calendar.SECOND, 0);
		reset.set(Calendar.MILLISECOND, 0);
		// toMillis turns an "HH:mm:ss" string into milliseconds, e.g. "06:00:00" →
		// ((6×60+0)×60+0)×1000 = 21600000, which is added to local midnight; the int cast holds
		// any time of day, since 23:59:59 is under 86400000.
		reset.add(Calendar.MILLISECOND, (int) toMillis(Constants.ACTIITY_RESET_TIME));
		if (reset.getTimeInMillis() > now) {
			reset.add(Calendar.DAY_OF_MONTH, -1);
		}
		// 一時停止中にその時刻をまたいだ
		return pause >= reset.getTimeInMillis();
	}

	/**
	 * 一時停止の記録を消す
	 */
	public static void clearLastPauseDate() {
		sLastPauseDate = null;
	}

	/**
	 * 一時停止した時刻を記録する
	 */
	public static void updateLastPauseDate() {
		sLastPauseDate = new Date();
	}

	/**
	 * "HH:mm:ss" をミリ秒にする
	 */
	private static long toMillis(String time) {
		final String[] hms = time.split(":");
		return ((Long.parseLong(hms[0]) * 60 + Long.parseLong(hms[1])) * 60 + Long.parseLong(hms[2])) * 1000;
	}
}
