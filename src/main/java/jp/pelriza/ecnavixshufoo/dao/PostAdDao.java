/*
 * Stores one posted ad as three entries in a preference file of its own: the URL as text and both
 * dates as epoch milliseconds. getAd rebuilds the ad only if the URL key exists, updateAd
 * overwrites all three entries, and deleteAd clears the whole file.
 */
package jp.pelriza.ecnavixshufoo.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import jp.pelriza.ecnavixshufoo.entities.PostAd;

/**
 * 投函広告の保存・取得.
 */
public class PostAdDao {

	/** プリファレンス名 */
	private static final String PREF_NAME = "PostAd";
	/** 広告のURL */
	private static final String KEY_URL = "Url";
	/** 最終更新日 (ミリ秒) */
	private static final String KEY_LAST_MODIFIED = "LastModified";
	/** 公開開始日時 (ミリ秒) */
	private static final String KEY_PUBLISH_START_TIME = "PublishStartTime";

	/**
	 * 投函広告を取得.
	 * @param context コンテキスト
	 * @return 投函広告 (未保存ならnull)
	 */
	public PostAd getAd(final Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Only the URL key decides whether an ad exists; a missing date key reads as 0, which
		// gives a Date at the epoch.
		if (!pref.contains(KEY_URL)) {
			return null;
		}
		PostAd postAd = new PostAd();
		postAd.setUrl(pref.getString(KEY_URL, null));
		postAd.setLastModified(new Date(pref.getLong(KEY_LAST_MODIFIED, 0)));
		postAd.setPublishStartTime(new Date(pref.getLong(KEY_PUBLISH_START_TIME, 0)));
		return postAd;
	}

	/**
	 * 投函広告を保存.
	 * @param context コンテキスト
	 * @param postAd 投函広告
	 */
	public void updateAd(final Context context, final PostAd postAd) {
		// Both dates must be non-null, because getTime is called on them. A null URL removes the
		// URL key, so getAd returns null afterwards.
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
			.putString(KEY_URL, postAd.getUrl())
			.putLong(KEY_LAST_MODIFIED, postAd.getLastModified().getTime())
			.putLong(KEY_PUBLISH_START_TIME, postAd.getPublishStartTime().getTime())
			.commit();
	}

	/**
	 * 投函広告を削除.
	 * @param context コンテキスト
	 */
	public void deleteAd(final Context context) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
