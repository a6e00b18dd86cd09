/*
 * Holds a location as two doubles and a postal code; unset coordinates read as 0.0, and an unset
 * code reads as null.
 */
package jp.pelriza.ecnavixshufoo.entities;

/**
 * マイエリア (世界測地系の緯度経度と郵便番号)
 */
public class MyArea {

	/** 緯度 */
	private double lat;
	/** 経度 */
	private double lng;
	/** 郵便番号 */
	private String zipCode;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}
