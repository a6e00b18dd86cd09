/*
 * Holds one update notice: the target version, start date, force flag, minimum OS level and store
 * link, each with a getter and a setter.
 */
package jp.pelriza.ecnavixshufoo.entities;

import java.util.Date;

/**
 * アップデート情報
 */
public class UpdateInfoBean {

	/** バージョン (例: 1.2.3) */
	private String Version;
	/** アップデート開始日時 */
	private Date UpdateStartDate;
	/** 強制アップデート ("true"/"false") */
	private String MustUpdate;
	/** 対象とする最低のOSバージョン(API Level) */
	private int MinimumDeviceVersion;
	/** ストアのURL */
	private String StoreUrl;

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public Date getUpdateStartDate() {
		return UpdateStartDate;
	}

	public void setUpdateStartDate(Date updateStartDate) {
		UpdateStartDate = updateStartDate;
	}

	/**
	 * The force flag is a string, so callers compare text; a null value matches neither "true" nor
	 * "false".
	 */
	public String getMustUpdate() {
		return MustUpdate;
	}

	public void setMustUpdate(String mustUpdate) {
		MustUpdate = mustUpdate;
	}

	/**
	 * A primitive int, so it reads 0 until set.
	 */
	public int getMinimumDeviceVersion() {
		return MinimumDeviceVersion;
	}

	public void setMinimumDeviceVersion(int minimumDeviceVersion) {
		MinimumDeviceVersion = minimumDeviceVersion;
	}

	public String getStoreUrl() {
		return StoreUrl;
	}

	public void setStoreUrl(String storeUrl) {
		StoreUrl = storeUrl;
	}
}
