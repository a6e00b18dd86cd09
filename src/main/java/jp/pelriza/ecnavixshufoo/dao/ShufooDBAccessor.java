/*
 * Shares one SQLiteDatabase handle across the app and counts the references to it. Each
 * getWritableDatabase or getReadableDatabase call raises readingCount_ and opens the handle if it
 * is closed. Each release or close lowers the count and closes the handle when it reaches zero.
 * init must run before the first get. All state is static and guarded by variableLocker_. Each
 * clear method runs one DELETE in a transaction between a get and a release.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import jp.pelriza.ecnavixshufoo.dao.impl.ShufooDB;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * DBアクセサクラス.
 */
public class ShufooDBAccessor {

	/**
	 * The class has only static members and is never instantiated.
	 */
	private ShufooDBAccessor() {
		// Do nothing.
	}

	/** ログタグ */
	private static final String TAG = "ShufooDBAccessor";

	private static ShufooDB shufooDB_;

	/**
	 * The single shared handle; it is null after release closes it.
	 */
	private static SQLiteDatabase db_;

	private static Context context_;

	/** 取得中の参照数 */
	private static int readingCount_;

	/**
	 * When this is true, the next release clears it instead of lowering the count.
	 */
	private static boolean writing_;

	/** 排他用ロック */
	private static Object variableLocker_ = new Object();

	/**
	 * 初期化
	 * @param context .
	 */
	public static void init(final Context context) {
		synchronized (variableLocker_) {
			// Later init calls keep the existing helper. Only the application context is stored in
			// the static field.
			if (context_ == null || shufooDB_ == null) {
				context_ = context.getApplicationContext();
				shufooDB_ = new ShufooDB(context_);
			}
		}
	}

	/** 参照数を1減らす (0未満にはしない) */
	private static synchronized void removeReader() {
		synchronized (variableLocker_) {
			// Keeps the count at zero or above: starting from 0, the decrement gives -1 and max
			// brings it back to 0.
			readingCount_ = Math.max(--readingCount_, 0);
		}
	}

	/**
	 * get writable database.
	 * @return writable Database Instance.
	 */
	public static SQLiteDatabase getWritableDatabase() {
		synchronized (variableLocker_) {
			readingCount_++;
			// The count rises even when the handle is already open, so every get must be matched
			// by exactly one release.
			if (db_ == null || !db_.isOpen()) {
				try {
					// If init never ran, shufooDB_ is null and the resulting NullPointerException
					// ends the process below.
					db_ = shufooDB_.getWritableDatabase();
				} catch (NullPointerException e) {
					// 未初期化のままクラッシュから復帰した場合はプロセスを終了する
					Log.i(TAG, "クラッシュからの復帰");
					if (shufooDB_ != null) {
						shufooDB_.close();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}

		return db_;
	}

	/**
	 * get readable database.
	 * @return readable database instance.
	 */
	public static SQLiteDatabase getReadableDatabase() {
		synchronized (variableLocker_) {
			readingCount_++;
			// Returns whatever handle is open, so an already open writable handle is reused as is.
			if (db_ == null || !db_.isOpen()) {
				try {
					db_ = shufooDB_.getReadableDatabase();
				} catch (NullPointerException e) {
					// 未初期化のままクラッシュから復帰した場合はプロセスを終了する
					Log.i(TAG, "クラッシュからの復帰");
					if (shufooDB_ != null) {
						shufooDB_.close();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
		return db_;
	}

	/** 取得中の参照をすべて解放する. */
	public static void reInitialize() {
		int times = 0;
		// nested count
		synchronized (variableLocker_) {
			// The count is copied under the lock and the releases run afterward; each release
			// takes the lock again.
			times = readingCount_;
		}

		for (int i = 0; i < times; i++) {
			release();
		}
	}

	/** 参照を1つ解放し、参照がなくなったらDBを閉じる. */
	public static void release() {
		synchronized (variableLocker_) {
			if (writing_) {
				writing_ = false;
			} else {
				ShufooDBAccessor.removeReader();
			}

			// The handle is closed only when the count reaches zero, so nested users share one
			// open handle.
			if (readingCount_ == 0) {
				if (db_ != null && db_.isOpen()) {
					db_.close();
					db_ = null;
				}
			}
		}
	}

	/** 参照を1つ解放する. */
	public static void close() {
		ShufooDBAccessor.release();
	}

	/**
	 * 指定したタイプのchirashiを削除する
	 * @param type 削除するタイプ
	 */
	public static void clearChirashis(final int type) {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			// The type is mapped through Common.changeSearchType before it is written into the SQL
			// as an integer with %d.
			db.execSQL(
				String.format("DELETE FROM ChirashiTable WHERE searchType_ = %d",
				Common.changeSearchType(type)));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			ShufooDBAccessor.release();
		}
	}

	/**
	 * Category(カテゴリリスト)テーブルを削除する.
	 */
	public static void clearCategory() {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM Category");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			ShufooDBAccessor.release();
		}
	}

	/**
	 * 検索履歴(SearchHistory)テーブルを削除する.
	 */
	public static void clearSearchHistory() {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM SearchHistory");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			ShufooDBAccessor.release();
		}
	}
}
