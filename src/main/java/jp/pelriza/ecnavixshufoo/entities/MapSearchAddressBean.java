/*
 * Holds one address search result with its coordinates kept as strings; ShortName can be set but
 * has no getter.
 */
package jp.pelriza.ecnavixshufoo.entities;

/**
 * 住所検索の結果1件
 */
public class MapSearchAddressBean {

	/** 住所 */
	private String Address;
	/** 短縮名 */
	private String ShortName;
	/** 緯度 */
	private String Lat;
	/** 経度 */
	private String Lng;

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public void setShortName(String shortName) {
		ShortName = shortName;
	}

	/**
	 * Lat and Lng are text, so callers must parse them before any numeric use.
	 */
	public String getLat() {
		return Lat;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public String getLng() {
		return Lng;
	}

	public void setLng(String lng) {
		Lng = lng;
	}
}
