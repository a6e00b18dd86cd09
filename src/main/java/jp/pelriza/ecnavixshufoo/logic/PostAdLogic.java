package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import jp.pelriza.ecnavixshufoo.api.APIPostAd;
import jp.pelriza.ecnavixshufoo.api.APIServerTime;
import jp.pelriza.ecnavixshufoo.dao.PostAdDao;
import jp.pelriza.ecnavixshufoo.entities.PostAd;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * 投函広告の判定をするロジック
 * 
 * 本処理を呼び出すとGetでapiからShufooの投函広告情報を取得する。
 */
public class PostAdLogic implements APIPostAd.APIPostAdHolder, APIServerTime.ServerTimeHolder {
	
	private PostAdDao postAdDao = new PostAdDao();
	private List<PostAd> mAdList;
	private WeakReference<PostAdUpdateHolder> mHolder;
	private Context mContext;
	
	/**
	 * 投函広告アップデート判定後の戻り値を受け取るためのインターフェイス
	 */
	public interface PostAdUpdateHolder {
		/**
		 * 投函広告が更新されているかどうか、その広告データ自身を返す
		 * 
		 * @param e 実行中の例外、例外が発生しない場合はnull
		 * @param isChanged trueの場合広告が更新されている
		 * @param postAd 広告データ
		 */
		public void postAdDidUpload(Exception e, boolean isChanged, PostAd postAd);
	}
	
	
	
	/**
	 * 投函広告取得 
	 * @param context
	 * @return 投函広告
	 */
	public PostAd getAd(Context context) {
		return postAdDao.getAd(context);
	}
	
	/**
	 * @param context
	 * @param postAd
	 */
	public void updateAd(Context context, PostAd postAd) {
		postAdDao.updateAd(context, postAd);
	}
	
	/**
	 * 投函広告をDBから消す 
	 * @param context
	 */
	public void deleteAd(Context context) {
		postAdDao.deleteAd(context);
	}
	
	/**
	 * ヘッダ情報から最終更新日を取得する
	 * 
	 * @param url ネット上に上がっている投函広告データへのURL
	 * @return Date ヘッダ情報から取得した更新日を返す
	 */
	public Date getLastModified(URL url) {
		try {
			URLConnection urlConnection = url.openConnection();
			// If the server sends no Last-Modified header this is 0, which gives a Date at the
			// epoch rather than null.
			long lastModified = urlConnection.getLastModified();
			return new Date(lastModified);
		} catch (IOException e) {
		}
		// Null is returned only when opening the connection throws IOException.
		return null;
	}
	
	/**
	 * 現在の広告データの更新有無をbooleanとして返す。更新が有った場合は、広告データも合わせて返す
	 * 
	 * @param context
	 * @param holder 実行後の戻り値を受け取るインターフェイス
	 */
	public void checkAdUpdate(Context context, PostAdUpdateHolder holder) {
		mContext = context;
		mHolder = new WeakReference<PostAdUpdateHolder>(holder);
		// With the no-service flag set, the holder is answered at once with no change and no ad,
		// and no request is made.
		if (AndroidUtil.getNoServiceFlag(context)) {
			holder.postAdDidUpload(null, false, null);
			return;
		}
		// This object is passed as the holder. The result comes back through
		// postAdContentsDidLoad, which then asks for the server time when the load succeeded.
		new APIPostAd(this);
	}
	
	/**
	 * 投函広告の実行が終了した際、apiのインターフェイスから呼ばれる
	 */
	@Override
	public void postAdContentsDidLoad(Exception e, List<PostAd> postAdList) {
		// A failed load is passed on to the holder at once, and no server time is asked for.
		if (e != null) {
			PostAdUpdateHolder holder = mHolder.get();
			if (holder != null) {
				holder.postAdDidUpload(e, false, null);
			}
			return;
		}
		// The list is kept until the server time arrives, because choosing the effective ad needs
		// the server clock.
		mAdList = postAdList;
		APIServerTime.getServerTime(this);
	}


	@Override
	public void serverTimeDidLoad(Exception e, Date serverDate) {
		// The holder is held weakly. If it has already been collected, the result is dropped.
		PostAdUpdateHolder holder = mHolder.get();
		if (holder == null) {
			return;
		}
		if (serverDate == null) {
			holder.postAdDidUpload(e, false, null);
			return;
		} else {
			// The time gap is stored before the error check, so any server date that arrives is
			// recorded.
			Common.setTimeGap(mContext, serverDate);
		}
		if (e != null) {
			holder.postAdDidUpload(e, false, null);
			return;
		}
		PostAd currentPostAd = getAd(mContext);
		PostAd effectivePostAd = null;
		// The first ad in list order whose publish start is strictly before server time wins. List
		// order decides, not the latest start time.
		for (PostAd postAd : mAdList) {
			if (postAd.getPublishStartTime().getTime() < serverDate.getTime()) {
				effectivePostAd = postAd;
				break;
			}
		}
		if (effectivePostAd == null) {
			currentPostAd = null;
		} else {
			// If the URL, last-modified time and publish start all match the stored ad, nothing
			// changed. The stored ad is returned with isChanged false.
			if (currentPostAd != null &&
				currentPostAd.getUrl().equals(effectivePostAd.getUrl()) && 
				currentPostAd.getLastModified().equals(effectivePostAd.getLastModified()) &&
				currentPostAd.getPublishStartTime().equals(effectivePostAd.getPublishStartTime())) {
				effectivePostAd = null;
			} else {
				currentPostAd = effectivePostAd;
			}
		}
		// isChanged is true only when a different effective ad was found. When no ad is effective
		// yet, the result is null with false.
		holder.postAdDidUpload(null, effectivePostAd != null, currentPostAd);
	}
}
