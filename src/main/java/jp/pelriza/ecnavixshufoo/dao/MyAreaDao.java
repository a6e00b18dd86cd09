package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;

import jp.pelriza.ecnavixshufoo.entities.MyArea;

/**
 * マイエリアの保存・取得.
 * DBの準備前にも読まれ、初期化でも個別に消すので、専用のプリファレンスに保存する.
 */
public class MyAreaDao {

	/** プリファレンス名 */
	private static final String PREF_NAME = "MyArea";
	/** 緯度 */
	private static final String KEY_LAT = "Lat";
	/** 経度 */
	private static final String KEY_LNG = "Lng";
	/** 郵便番号 */
	private static final String KEY_ZIP_CODE = "ZipCode";

	/**
	 * マイエリアを取得.
	 * @param context コンテキスト
	 * @return マイエリア (未設定ならnull)
	 */
	public MyArea getMyArea(final Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String lat = pref.getString(KEY_LAT, null);
		String lng = pref.getString(KEY_LNG, null);
		if (lat == null || lng == null) {
			return null;
		}
		MyArea myArea = new MyArea();
		myArea.setLat(Double.parseDouble(lat));
		myArea.setLng(Double.parseDouble(lng));
		myArea.setZipCode(pref.getString(KEY_ZIP_CODE, null));
		return myArea;
	}

	/**
	 * マイエリアを更新.
	 * @param context コンテキスト
	 * @param myArea マイエリア
	 */
	public void updateMyArea(final Context context, final MyArea myArea) {
		SharedPreferences.Editor editor =
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		// Kept as text so the doubles come back exactly.
		editor.putString(KEY_LAT, String.valueOf(myArea.getLat()));
		editor.putString(KEY_LNG, String.valueOf(myArea.getLng()));
		editor.putString(KEY_ZIP_CODE, myArea.getZipCode());
		editor.commit();
	}

	/**
	 * マイエリアを削除.
	 * @param context コンテキスト
	 */
	public static void deleteMyArea(final Context context) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
