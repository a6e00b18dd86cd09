package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * 旧バージョンが保存した本日のチラシ情報の後始末. 無ければ何もしない.
 */
public class CompatibleDao {

	/**
	 * 本日のチラシの状態 (プリファレンス)
	 */
	public static class TodayChirashiStatusDao {

		private static final String KEY_TODAY_CHIRASHI_STATUS = "TodayChirashiStatus";

		/**
		 * 本日のチラシの状態を削除.
		 * @param context コンテキスト
		 */
		public static void removeTodayChirashiStatus(final Context context) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(KEY_TODAY_CHIRASHI_STATUS).commit();
		}
	}

	/**
	 * 本日のチラシのファイル
	 */
	public static class TodayChirashiFileDao {

		private static final String FILE_NAME = "TodayChirashi";

		/**
		 * 本日のチラシのファイルを削除.
		 * @param context コンテキスト
		 */
		public static void delete(final Context context) {
			// The result is ignored; a missing file is fine.
			context.getFileStreamPath(FILE_NAME).delete();
		}
	}
}
