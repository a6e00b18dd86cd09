/*
 * Holds one favorite shop as five strings, including the row ID and the order value, with plain
 * getters and setters.
 */
package jp.pelriza.ecnavixshufoo.entities;

/**
 * お気に入り店舗 (FavoriteTableの1行)
 */
public class FavoriteTableBean {

	/** _ID */
	private String AndroidId;
	/** ショップID */
	private String ShopId;
	/** ショップ名 */
	private String ShopName;
	/** 住所 */
	private String Address;
	/** 並び順 */
	private String Index;

	public String getAndroidId() {
		return AndroidId;
	}

	public void setAndroidId(String androidId) {
		AndroidId = androidId;
	}

	public String getShopId() {
		return ShopId;
	}

	public void setShopId(String shopId) {
		ShopId = shopId;
	}

	public String getShopName() {
		return ShopName;
	}

	public void setShopName(String shopName) {
		ShopName = shopName;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	/**
	 * Index is text, so sorting by this value puts "10" before "9"; parse it first to get numeric
	 * order.
	 */
	public String getIndex() {
		return Index;
	}

	public void setIndex(String index) {
		Index = index;
	}
}
