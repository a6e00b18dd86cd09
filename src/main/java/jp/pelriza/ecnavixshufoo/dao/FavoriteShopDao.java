/*
 * Keeps one integer push setting for favorite shops in a private preference file of its own,
 * through a preference handle opened once in the constructor and used by both methods.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * お気に入り店舗の新着情報プッシュ設定 (0:通知しない 1:通知する).
 * 他の配信設定と違い、専用のプリファレンスに保存する.
 */
public class FavoriteShopDao {

	/** プリファレンス名 */
	private static final String PREF_NAME = "FavoriteShop";
	/** プッシュ設定 */
	private static final String KEY_FAVORITE_SHOP_PUSH = "key_favorite_shop_push_";

	private SharedPreferences mPref;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public FavoriteShopDao(final Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return プッシュ設定 (未設定なら1:通知する)
	 */
	public int getFavoriteShopPushStatus() {
		// A missing key yields 1, so the setting reads as notify before anything is written.
		return mPref.getInt(KEY_FAVORITE_SHOP_PUSH, 1);
	}

	/**
	 * @param status プッシュ設定
	 */
	public void setFavoriteShopPushStatus(final int status) {
		// Any int is stored as given; nothing here limits the value to 0 or 1.
		mPref.edit().putInt(KEY_FAVORITE_SHOP_PUSH, status).commit();
	}
}
