/*
 * Holds one notice with its display period, URLs, title and target device. Only the start time and
 * the content URL have getters; the other fields can only be set, for example through
 * setnewPeriod. Both times are stored as the Date objects passed in, so changing a passed Date
 * changes the stored value.
 */
package jp.pelriza.ecnavixshufoo.entities;

import java.util.Date;

/**
 * お知らせ
 */
public class Oshirase {

	/** 開始日時 */
	private Date StartTime;
	/** 終了日時 */
	private Date EndTime;
	/** リンクURL */
	private String LinkUrl;
	/** 本文のURL */
	private String ContentUrl;
	/** 新着期間 */
	private String newPeriod;
	/** タイトル */
	private String Title;
	/** 対象端末 */
	private String Device;

	public Date getStartTime() {
		return StartTime;
	}

	public void setStartTime(Date startTime) {
		StartTime = startTime;
	}

	public void setEndTime(Date endTime) {
		EndTime = endTime;
	}

	public void setLinkUrl(String linkUrl) {
		LinkUrl = linkUrl;
	}

	public String getContentUrl() {
		return ContentUrl;
	}

	public void setContentUrl(String contentUrl) {
		ContentUrl = contentUrl;
	}

	public void setnewPeriod(String newPeriod) {
		this.newPeriod = newPeriod;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public void setDevice(String device) {
		Device = device;
	}
}
