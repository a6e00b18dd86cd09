/*
 * Holds one posted ad, a URL and two Dates, and can be sorted by publish start time.
 */
package jp.pelriza.ecnavixshufoo.entities;

import java.util.Date;

/**
 * 投函広告
 */
public class PostAd implements Comparable<PostAd> {

	/** 広告のURL */
	private String Url;
	/** 最終更新日 */
	private Date LastModified;
	/** 公開開始日時 */
	private Date PublishStartTime;

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public Date getLastModified() {
		return LastModified;
	}

	public void setLastModified(Date lastModified) {
		LastModified = lastModified;
	}

	public Date getPublishStartTime() {
		return PublishStartTime;
	}

	public void setPublishStartTime(Date publishStartTime) {
		PublishStartTime = publishStartTime;
	}

	/**
	 * 公開開始日時の新しい順
	 */
	@Override
	public int compareTo(PostAd another) {
		// Compares the other ad's start time to this one's, which reverses natural order: start
		// times of 1000 and 2000 ms sort as 2000 then 1000. A null start time on either ad throws.
		return another.PublishStartTime.compareTo(PublishStartTime);
	}
}
