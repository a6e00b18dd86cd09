/*
 * Opens the app's SQLite file and, when the file is first created, builds all five tables in one
 * pass, taking the definitions from the DAO and entity classes.
 */
package jp.pelriza.ecnavixshufoo.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.HistoryDao;
import jp.pelriza.ecnavixshufoo.dao.SearchHistoryDao;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;

/**
 * アプリのDB (Shufoo.db).
 */
public class ShufooDB extends SQLiteOpenHelper {

	/** DBファイル名 */
	private static final String DB_NAME = "Shufoo.db";

	/** DBバージョン */
	private static final int DB_VERSION = 1;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public ShufooDB(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Runs only when the database file does not exist yet; editing a CREATE_TABLE string later
		// leaves the tables in an existing file unchanged.
		db.execSQL(SearchHistoryDao.CREATE_TABLE);
		db.execSQL(Chirashi.CREATE_TABLE);
		db.execSQL(FavoriteDao.CREATE_TABLE);
		db.execSQL(HistoryDao.CREATE_TABLE);
		// 中身はDELETEされるだけ
		db.execSQL("CREATE TABLE Category (_id INTEGER PRIMARY KEY AUTOINCREMENT);");
	}

	/**
	 * Because this method is empty, raising DB_VERSION leaves the old tables as they are.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// バージョン1のみ
	}
}
