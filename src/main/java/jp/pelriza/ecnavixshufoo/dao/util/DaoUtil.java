package jp.pelriza.ecnavixshufoo.dao.util;

import android.database.Cursor;

/**
 * DAO共通処理
 */
public final class DaoUtil {

	private DaoUtil() {
		// Do nothing.
	}

	/**
	 * カーソルの現在行から指定カラムの値を整数で取得する.
	 * @param cursor カーソル
	 * @param column カラム名
	 * @return 値
	 */
	public static Integer getInteger(final Cursor cursor, final String column) {
		return cursor.getInt(cursor.getColumnIndex(column));
	}
}
