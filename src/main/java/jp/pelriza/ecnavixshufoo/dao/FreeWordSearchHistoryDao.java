/*
 * Saves a free-word search address in the default preferences, under a key made of a fixed prefix
 * plus the search history's _ID.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;

import androidx.preference.PreferenceManager;

import jp.pelriza.ecnavixshufoo.entities.FreeWordSearchHistory;

/**
 * 住所フリーワード検索の履歴. 検索履歴(SearchHistory)の_IDごとに住所を保存する.
 */
public class FreeWordSearchHistoryDao {

	/** キーの接頭辞 (後ろに検索履歴の_ID) */
	private static final String KEY_ADDRESS_HISTORY = "FreeWordAddress_";

	/**
	 * 住所の履歴を保存.
	 * @param context コンテキスト
	 * @param history 履歴
	 */
	public void updateAddressHistory(final Context context, final FreeWordSearchHistory history) {
		// Saving again for the same _ID overwrites the old address; an _ID of "5" gives the key
		// FreeWordAddress_5.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString(KEY_ADDRESS_HISTORY + history.getAndroidId(), history.getAddress())
			.commit();
	}
}
