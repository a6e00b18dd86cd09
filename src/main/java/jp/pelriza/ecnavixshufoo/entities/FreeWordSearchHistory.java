/*
 * Pairs a search-history _ID with an address, both strings; FreeWordSearchHistoryDao builds its
 * preference key from the _ID.
 */
package jp.pelriza.ecnavixshufoo.entities;

/**
 * 住所フリーワード検索の履歴 (検索履歴の_IDに紐づく住所)
 */
public class FreeWordSearchHistory {

	/** 検索履歴の_ID */
	private String AndroidId;
	/** 住所 */
	private String Address;

	public String getAndroidId() {
		return AndroidId;
	}

	public void setAndroidId(String androidId) {
		AndroidId = androidId;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}
}
