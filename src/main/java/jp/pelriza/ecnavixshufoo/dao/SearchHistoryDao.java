/*
 * Each instance is one row of the SearchHistory SQLite table. Callers fill the public fields and
 * call insert, or get a filled instance from searchHistoryWithAndroidId. The static methods look
 * up, delete and list rows. Every method gets a database from ShufooDBAccessor, and all except
 * select give it back in a finally block, so the accessor's reference count returns to its earlier
 * value. History is held to MAX_LIMIT_NUMBER rows, newest by date_: insert trims the table to that
 * size, and select limits its result to it.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.pelriza.ecnavixshufoo.dao.util.DaoUtil;

/**
 * 検索履歴のDBアクセッサークラス
 */
@SuppressWarnings("checkstyle:visibilitymodifier")
public class SearchHistoryDao {

	/* 変数 */

	/**
	 * 検索履歴の最大件数
	 */
	public static final int MAX_LIMIT_NUMBER = 20;

	/** テーブル名	: SearchHistory */
	public static final String TABLE_NAME = "SearchHistory";
	/** _ID			: 代替ID */
	public static final String ANDROID_ID = "_id";
	/** タイプ */
	public static final String TYPE = "type_";
	/** 緯度 */
	public static final String LAT = "lat_";
	/** 経度 */
	public static final String LNG = "lng_";
	/** 緯度経度 幅 */
	public static final String DIFF = "diff_";
	/** ショップ名 */
	public static final String SHOPNAME = "shopName_";
	/** 郵便番号 */
	public static final String ZIPCODE = "zipcode_";
	/** 郵便番号 検索用 */
	public static final String SEARCH_ZIPCODE = "searchZipcode_";
	/** カテゴリ文字列 */
	public static final String CATEGORY = "category_";
	/** 表示内容 */
	public static final String TEXT = "text_";
	/** 履歴日時			: 履歴を登録した日付 */
	public static final String DATE = "date_";
	/** 都道府県ID */
	public static final String PREFID = "prefId_";
	/** 市区町村コード */
	public static final String CITYCODE = "cityCode_";

	/**
	 * CREATE
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ TYPE + " INTEGER,"
			+ LAT + " TEXT,"
			+ LNG + " TEXT,"
			+ DIFF + " TEXT,"
			+ SHOPNAME + " TEXT,"
			+ ZIPCODE + " TEXT,"
			+ SEARCH_ZIPCODE + " TEXT,"
			+ CATEGORY + " TEXT,"
			+ PREFID + " TEXT,"
			+ CITYCODE + " TEXT,"
			+ DATE + " TEXT,"
			+ TEXT + " TEXT"
			+ ");";

	/** 全カラム */
	public static final String[] ALL = {ANDROID_ID, TYPE, LAT, LNG,
		DIFF, SHOPNAME, ZIPCODE, SEARCH_ZIPCODE, CATEGORY, PREFID, CITYCODE,
		DATE, TEXT};

	/** 一覧取得用カラム */
	private static final String[] FROM =
		new String[] {ANDROID_ID, TYPE, LAT, LNG,
		SHOPNAME, ZIPCODE, DATE, TEXT};


	/* 公開メソッド */
	/**
	 * DB Insert
	 * @return INSERT時のrow ID
	 */
	public long insert() {
		// The reference taken here is given back by the release in the finally block below.
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		long insertId = 0;

		ContentValues values = new ContentValues();
		values.put(TYPE, type_);
		values.put(LAT, lat_);
		values.put(LNG, lng_);
		values.put(DIFF, diff_);
		values.put(SHOPNAME, shopName_);
		values.put(ZIPCODE, zipcode_);
		values.put(SEARCH_ZIPCODE, searchZipcode_);
		values.put(CATEGORY, category_);
		values.put(TEXT, text_);
		values.put(DATE, date_);
		values.put(PREFID, prefId_);
		values.put(CITYCODE, cityCode_);

		// The insert and the trimming share one transaction. If either throws, endTransaction runs
		// without setTransactionSuccessful and the new row is rolled back too.
		db.beginTransaction();
		try {
			insertId = db.insertOrThrow(TABLE_NAME, null, values);

			// date_ is a TEXT column, so "newest" means descending string order of the stored
			// dates.
			Cursor cursor = db.query(TABLE_NAME, new String[]{ANDROID_ID},
				null, null, null, null, "date_ DESC");
			cursor.moveToFirst();

			// Position MAX_LIMIT_NUMBER exists only when there are at least 21 rows. SQLite's
			// "LIMIT 20, -1" skips the newest 20 rows and selects all the rest, so with 21 rows
			// the single oldest row is deleted.
			if (cursor.moveToPosition(MAX_LIMIT_NUMBER)) {
				// Limit over
				db.execSQL(
					"delete from " + TABLE_NAME + " where " + ANDROID_ID + " in (select "
					+ ANDROID_ID + " from " + TABLE_NAME + " order by date_ DESC LIMIT "
					+ MAX_LIMIT_NUMBER + ", -1);");
			}
			// The cursor is closed before commit so it does not stay open past the transaction.
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			ShufooDBAccessor.release();
		}
		return insertId;
	}

	/**
	 * _Idを検索条件として1レコードを取得す
	 * @param androidId id
	 * @return 履歴からの一件の抽出結果
	 */
	public static SearchHistoryDao searchHistoryWithAndroidId(final String androidId) {
		SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();
		SearchHistoryDao shd = new SearchHistoryDao();
		try {
			Cursor cursor = db.query(TABLE_NAME, ALL, ANDROID_ID + " = ?",
					new String[] {androidId}, null, null, null);
			cursor.moveToFirst();
			// The column indexes 0 to 12 follow the order of ALL, where PREFID and CITYCODE come
			// before DATE and TEXT, so ALL and these reads must be changed together.
			shd.androidId_ = cursor.getInt(0);
			shd.type_ = cursor.getInt(1);
			// lat_, lng_ and diff_ are stored in TEXT columns; getDouble relies on SQLite
			// converting the stored text to a number.
			shd.lat_ = cursor.getDouble(2);
			shd.lng_ = cursor.getDouble(3);
			shd.diff_ = cursor.getDouble(4);
			shd.shopName_ = cursor.getString(5);
			shd.zipcode_ = cursor.getString(6);
			shd.searchZipcode_ = cursor.getString(7);
			shd.category_ = cursor.getString(8);
			shd.prefId_ = cursor.getString(9);
			shd.cityCode_ = cursor.getString(10);
			shd.date_ = cursor.getString(11);
			shd.text_ = cursor.getString(12);
			cursor.close();
		} finally {
			// close is the same as release: it drops the reference taken above.
			ShufooDBAccessor.close();
		}
		return shd;
	}

	/**
	 * _Idを検索条件として一レコード削除
	 * @param androidId id
	 */
	public static void delete(final String androidId) {
		SQLiteDatabase db = ShufooDBAccessor.getWritableDatabase();
		try {
			// The id is passed as a bound argument rather than written into the SQL text.
			db.execSQL("delete from " + TABLE_NAME + " where " + ANDROID_ID + " = ?;",
					new Object[] {androidId});
		} finally {
			ShufooDBAccessor.close();
		}
	}

	/**
	 * SearchHistoryテーブルから指定したrowidのレコードの_idを返します.
	 * @param id id : 取得したい条件のついたrowid
	 * @return Id : 取得したい ANDROIDID
	 */
	public Integer selectAndroidId(final long id) {
		// SQLite DB インスタンス
		SQLiteDatabase db = ShufooDBAccessor.getReadableDatabase();

		Integer returnId = 0;
		try {
			// Looks the row up by SQLite's implicit rowid, such as the value insert returned.
			// Because _id is declared INTEGER PRIMARY KEY, it is an alias for rowid, so the two
			// hold the same value.
			Cursor cursor = db.query(TABLE_NAME, new String[] {"_id"}, "rowid = " + id,
				null, null, null, null);
			cursor.moveToFirst();
			// If no row matches, the method returns 0.
			if (cursor.getCount() != 0) {
				returnId = DaoUtil.getInteger(cursor, "_id");
			}
			cursor.close();
		} finally {
			ShufooDBAccessor.close();
		}
		return returnId;
	}

	/**
	 * 検索履歴テーブルの取得.
	 * @param where WHERE句文字列
	 * @return カーソル
	 */
	public static Cursor select(final String where) {
		// Returns up to 20 rows, newest first, with only the FROM columns. The cursor is handed
		// back open and the database reference taken here is not released, so the caller owns
		// both.
		return ShufooDBAccessor.getReadableDatabase().query(
				TABLE_NAME, FROM,
				where == null ? null : where,
					null, null, null, "date_ DESC",
					String.valueOf(MAX_LIMIT_NUMBER));
	}

	/**
	 * _ID
	 */
	public int androidId_;
	/**
	 * タイプ
	 */
	public int type_;
	/**
	 * 緯度
	 */
	public double lat_;
	/**
	 * 経度
	 */
	public double lng_;
	/**
	 * 幅 (緯度・経度による検索)
	 */
	public double diff_;
	/**
	 * 店舗
	 */
	public String shopName_;
	/**
	 * 郵便番号
	 */
	public String zipcode_;
	/**
	 * 検索用郵便番号
	 */
	public String searchZipcode_;
	/**
	 * カテゴリ
	 */
	public String category_;
	/**
	 * 検索の表記
	 */
	public String text_;
	/**
	 * 履歴の作成日時
	 */
	public String date_;
	/**
	 * 都道府県ID
	 */
	public String prefId_;
	/**
	 * 市区町村コード
	 */
	public String cityCode_;
}
