/*
 * Holds one viewed-flyer row in public fields, writes it to the History table, and reads the
 * stored flyer IDs back through a static method. insert runs its delete, insert and trim steps in
 * one transaction. A repeat view of a flyer therefore keeps only its newest row, and the row count
 * stays within Constants.MAX_HISTORY. Both methods get the database from ShufooDBAccessor and call
 * release in a finally block, so release also runs after an exception.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.constants.Constants;

/**
 * 閲覧履歴のDBアクセッサークラス.
 * 同じチラシを再度見た場合は古い行を置き換え、新しい順にConstants.MAX_HISTORY件まで残す.
 */
@SuppressWarnings("checkstyle:visibilitymodifier")
public class HistoryDao {

	/** テーブル名 */
	public static final String TABLE_NAME = "History";

	/**
	 * CREATE
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ "androidId_ INTEGER,"
			+ "searchType_ INTEGER,"
			+ "shopId_ TEXT,"
			+ "shopName_ TEXT,"
			+ "shopIndex_ INTEGER,"
			+ "groupId_ TEXT,"
			+ "groupIdFirstShop_ TEXT,"
			+ "date_ INTEGER,"
			+ "dateString_ TEXT,"
			+ "dateTimeString_ TEXT,"
			+ "categoryId_ TEXT,"
			+ "newShop_ INTEGER,"
			+ "coupon_ INTEGER,"
			+ "id_ TEXT,"
			+ "title_ TEXT,"
			+ "thumb_ TEXT,"
			+ "contentURI_ TEXT,"
			+ "chirashiIndex_ INTEGER,"
			+ "contentId_ TEXT,"
			+ "timeShowPermit_ INTEGER,"
			+ "publishStartTime_ TEXT,"
			+ "publishEndTime_ TEXT,"
			+ "publishDisplayTime_ TEXT,"
			+ "ticker_ INTEGER"
			+ ");";

	/**
	 * 閲覧履歴に保存する.
	 */
	public void insert() {
		// Each column name matches the field of the same name; a column added to CREATE_TABLE also
		// needs a put here, or its rows are stored with NULL in that column.
		ContentValues values = new ContentValues();
		values.put("androidId_", androidId_);
		values.put("searchType_", searchType_);
		values.put("shopId_", shopId_);
		values.put("shopName_", shopName_);
		values.put("shopIndex_", shopIndex_);
		values.put("groupId_", groupId_);
		values.put("groupIdFirstShop_", groupIdFirstShop_);
		values.put("date_", date_);
		values.put("dateString_", dateString_);
		values.put("dateTimeString_", dateTimeString_);
		values.put("categoryId_", categoryId_);
		values.put("newShop_", newShop_);
		values.put("coupon_", coupon_);
		values.put("id_", id_);
		values.put("title_", title_);
		values.put("thumb_", thumb_);
		values.put("contentURI_", contentURI_);
		values.put("chirashiIndex_", chirashiIndex_);
		values.put("contentId_", contentId_);
		values.put("timeShowPermit_", timeShowPermit_);
		values.put("publishStartTime_", publishStartTime_);
		values.put("publishEndTime_", publishEndTime_);
		values.put("publishDisplayTime_", publishDisplayTime_);
		values.put("ticker_", ticker_);

		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			// 同じチラシの古い履歴を置き換える
			db.delete(TABLE_NAME, "id_ = ?", new String[] {id_});
			// insertOrThrow raises on failure, which skips setTransactionSuccessful, so
			// endTransaction also rolls back the delete above.
			db.insertOrThrow(TABLE_NAME, null, values);
			// 新しい順に上限件数を超えた分を削除
			db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE rowid NOT IN (SELECT rowid FROM "
					+ TABLE_NAME + " ORDER BY date_ DESC, rowid DESC LIMIT ?)",
					new Object[] {Integer.valueOf(Constants.MAX_HISTORY)});
			// Reached only when the delete, insert and trim all succeed. The trim orders rows by
			// date_ and then by rowid, newest first, with rowid breaking ties between equal date_
			// values. With a limit of 2 and rows at date_ 100, 200 and 300, the row at 100 is
			// deleted.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// release sits in finally so it pairs with the get above even when the transaction
			// throws.
			ShufooDBAccessor.release();
		}
	}

	/**
	 * 閲覧履歴のチラシID (新しい順).
	 * @return チラシID
	 */
	public static ArrayList<String> getChirashiIDs() {
		// Uses the same ordering as the trim in insert, so the first ID is the most recent view;
		// an empty table gives an empty list.
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE_NAME, new String[] {"id_"}, null, null, null, null,
					"date_ DESC, rowid DESC");
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			ShufooDBAccessor.release();
		}
		return ids;
	}

	/** _ID (ChirashiTable) */
	public int androidId_;
	/** 検索タイプ */
	public int searchType_;
	/** ショップID */
	public String shopId_;
	/** ショップ名 */
	public String shopName_;
	/** ショップの並び順 */
	public int shopIndex_;
	/** グループID */
	public String groupId_;
	/** グループの先頭ショップ */
	public String groupIdFirstShop_;
	/** 閲覧日時 (ミリ秒) */
	public long date_;
	/** 閲覧日 (yyyy/MM/dd) */
	public String dateString_;
	/** 閲覧日時 (yyyy/MM/dd HH:mm:ss) */
	public String dateTimeString_;
	/** カテゴリID */
	public String categoryId_;
	/** 新規店舗 */
	public int newShop_;
	/** クーポン */
	public int coupon_;
	/** チラシID */
	public String id_;
	/** タイトル */
	public String title_;
	/** サムネイル */
	public String thumb_;
	/** コンテンツURI */
	public String contentURI_;
	/** リスト内の位置 */
	public int chirashiIndex_;
	/** コンテンツID */
	public String contentId_;
	/** 時間表示許可 */
	public int timeShowPermit_;
	/** 公開開始日時 */
	public String publishStartTime_;
	/** 公開終了日時 */
	public String publishEndTime_;
	/** 表示用公開期間 */
	public String publishDisplayTime_;
	/** ティッカー */
	public int ticker_;
}
