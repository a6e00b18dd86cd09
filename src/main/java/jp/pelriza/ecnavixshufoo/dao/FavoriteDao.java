/*
 * Stores favorite shops in FavoriteTable, where index_ sets the display order, highest first. The
 * instance methods insert and delete write at once on the calling thread and send an analytics
 * event on success. They then post the outcome to the main thread, to whichever of a
 * FavoriteHolder or FavoriteListener the constructor received. The static helpers read counts and
 * shop ID lists or update rows directly. Every database use is paired with
 * ShufooDBAccessor.release() in a finally block.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.pelriza.ecnavixshufoo.AnalyticsWebInterface;

/**
 * お気に入り店舗のDBアクセッサークラス.
 * 登録・削除はその場で書き込み、結果はUIスレッドで通知する.
 */
@SuppressWarnings("checkstyle:visibilitymodifier")
public class FavoriteDao {

	/**
	 * 登録・削除の終了通知
	 */
	public interface FavoriteHolder {
		/**
		 * @param e エラー(成功時はnull)
		 * @param add 登録ならtrue、削除ならfalse
		 */
		void endFavorite(Exception e, boolean add);
	}

	/**
	 * 登録・削除の終了通知 (対象の店舗ID付き)
	 */
	public interface FavoriteListener {
		/**
		 * @param e エラー(成功時はnull)
		 * @param adding 登録ならtrue、削除ならfalse
		 * @param targetShopId 対象の店舗ID
		 */
		void endFavorite(Exception e, boolean adding, String targetShopId);
	}

	/** テーブル名 */
	public static final String TABLE_NAME = "FavoriteTable";

	/** 全カラム (FavoriteEditingActivityは0〜4を位置で読む) */
	public static final String[] ALL = {"_id", "shopId_", "shopName_", "address_", "index_",
		"categoryId_"};

	/**
	 * CREATE
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "shopId_ TEXT,"
			+ "shopName_ TEXT,"
			+ "address_ TEXT,"
			+ "index_ INTEGER,"
			+ "categoryId_ TEXT"
			+ ");";

	/** ショップID */
	public String shopId_;
	/** ショップ名 */
	public String shopName_;
	/** カテゴリID */
	public String categoryId_;
	/** 住所 */
	public String address_;

	/**
	 * Each constructor sets at most one of these; when both are null, no notice is posted.
	 */
	private FavoriteHolder mHolder;
	private FavoriteListener mListener;
	/** 呼び出し元の画面名 */
	private String mPageName;
	/**
	 * Sent to the listener in place of the flag passed to endFavorite, so the listener sees the
	 * value given at construction.
	 */
	private boolean mAdding;
	private String mTargetShopId;

	/**
	 * コンストラクタ
	 * @param holder 終了通知先
	 * @param pageName 呼び出し元の画面名
	 */
	public FavoriteDao(final FavoriteHolder holder, final String pageName) {
		mHolder = holder;
		mPageName = pageName;
	}

	/**
	 * コンストラクタ
	 * @param listener 終了通知先
	 * @param pageName 呼び出し元の画面名
	 * @param adding 登録ならtrue
	 * @param shopId 対象の店舗ID
	 */
	public FavoriteDao(final FavoriteListener listener, final String pageName,
			final boolean adding, final String shopId) {
		mListener = listener;
		mPageName = pageName;
		mAdding = adding;
		mTargetShopId = shopId;
	}

	/**
	 * コンストラクタ (終了通知なし)
	 * @param pageName 呼び出し元の画面名
	 */
	public FavoriteDao(final String pageName) {
		mPageName = pageName;
	}

	/**
	 * お気に入りに登録する. 並び順は現在の最大+1 (一覧はindex_の降順なので先頭に来る).
	 * @param context コンテキスト
	 */
	public void insert(final Context context) {
		Exception error = null;
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		try {
			// The starting value only matters if the MAX query returns no row.
			int index = 1;
			Cursor cursor = db.rawQuery("SELECT MAX(index_) FROM " + TABLE_NAME, null);
			// With index_ values 1, 2 and 5, MAX is 5 and the new shop gets 6, putting it first in
			// the descending list.
			if (cursor.moveToFirst()) {
				// An empty table gives NULL, read as 0.
				index = cursor.getInt(0) + 1;
			}
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("shopId_", shopId_);
			values.put("shopName_", shopName_);
			values.put("address_", address_);
			values.put("index_", index);
			values.put("categoryId_", categoryId_);
			// insertOrThrow turns a failed insert into an exception that ends up in error;
			// duplicates are not checked here, canInsert does that separately.
			db.insertOrThrow(TABLE_NAME, null, values);
		} catch (Exception e) {
			error = e;
		} finally {
			ShufooDBAccessor.release();
		}
		if (error == null) {
			// The analytics event is sent only when the write succeeded.
			AnalyticsWebInterface.sendRegistFavoriteLogEvent(context);
		}
		// The outcome is reported on failure as well, with the exception.
		endFavorite(error, true);
	}

	/**
	 * お気に入りから削除する.
	 * @param context コンテキスト
	 * @param shopId 店舗ID
	 */
	public void delete(final Context context, final String shopId) {
		Exception error = null;
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		try {
			// Removes every row with this shop ID; matching no row is not an error.
			db.delete(TABLE_NAME, "shopId_ = ?", new String[] {shopId});
		} catch (Exception e) {
			error = e;
		} finally {
			ShufooDBAccessor.release();
		}
		if (error == null) {
			AnalyticsWebInterface.sendDelFavoriteLogEvent(context);
		}
		endFavorite(error, false);
	}

	/**
	 * 終了をUIスレッドで通知する.
	 */
	private void endFavorite(final Exception e, final boolean add) {
		// Nothing is posted when no one is listening.
		if (mHolder == null && mListener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mHolder != null) {
					mHolder.endFavorite(e, add);
				}
				if (mListener != null) {
					// The listener gets mAdding and mTargetShopId from construction, not the add
					// flag of this call.
					mListener.endFavorite(e, mAdding, mTargetShopId);
				}
			}
		});
	}

	/**
	 * 未登録の店舗か.
	 * @param shopId 店舗ID
	 * @return 登録できる(未登録)ならtrue
	 */
	public static boolean canInsert(final String shopId) {
		SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE_NAME, new String[] {"_id"}, "shopId_ = ?",
					new String[] {shopId}, null, null, null);
			// Zero rows means the shop is not registered yet; a shop stored twice still counts as
			// registered.
			int count = cursor.getCount();
			cursor.close();
			return count == 0;
		} finally {
			ShufooDBAccessor.release();
		}
	}

	/**
	 * 登録件数.
	 * @return 件数
	 */
	public static int count() {
		SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
			// COUNT(*) always returns exactly one row, so moveToFirst needs no check.
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} finally {
			ShufooDBAccessor.release();
		}
	}

	/**
	 * 登録順の店舗IDリスト.
	 * @return 店舗ID
	 */
	public static ArrayList<String> getFavoriteShopIDs() {
		// AUTOINCREMENT makes _id grow with each insert, so this order is the order of
		// registration.
		return selectShopIDs("_id");
	}

	/**
	 * 並び順(index_の降順、一覧の表示順)の店舗IDリスト.
	 * @return 店舗ID
	 */
	public static List<String> getFavoriteShopIDsOrderByIndexDesc() {
		return selectShopIDs("index_ DESC");
	}

	/**
	 * 並び順の店舗IDを区切り文字で結合する.
	 * @param separator 区切り文字
	 * @return 結合した店舗ID (未登録なら空文字)
	 */
	public static String getFavoriteShopIdParams(final String separator) {
		// With IDs "10" and "20" and a separator of ",", the result is "10,20".
		return TextUtils.join(separator, getFavoriteShopIDsOrderByIndexDesc());
	}

	/**
	 * 更新 (並び順の保存).
	 * @param context コンテキスト
	 * @param values 値
	 * @param where WHERE句
	 * @param args WHERE句の引数
	 */
	public static void update(final Context context, final ContentValues values,
			final String where, final String[] args) {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		try {
			// Values and conditions come from the caller; no notice is posted and no analytics
			// event is sent here.
			db.update(TABLE_NAME, values, where, args);
		} finally {
			ShufooDBAccessor.release();
		}
	}

	private static ArrayList<String> selectShopIDs(final String orderBy) {
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
		try {
			// orderBy is passed straight into the ORDER BY clause, so only the fixed strings above
			// reach it.
			Cursor cursor = db.query(TABLE_NAME, new String[] {"shopId_"}, null, null, null, null,
					orderBy);
			while (cursor.moveToNext()) {
				// One entry per row, so a shop stored twice appears twice.
				ids.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			ShufooDBAccessor.release();
		}
		return ids;
	}
}
