/*
 * Downloads thumbnail images in the background and hands each Bitmap to a callback. A static block
 * builds the single instance, the shared decode options and four worker threads, which all take
 * DataHolder items from one queue. doDownloadBitmap only adds to that queue. Each worker tries the
 * disc cache while mCacheFlg is set, then a URL stream, then an OkHttp request, and calls
 * thumbLoadDidEnd on its own thread with the bitmap or null. cancelRequest and cancelDownload make
 * workers skip queued items through shared state.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.util.HttpUtil;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 画像の表示を担うクラス
 * 
 *         フラグで,キャッシュを利用するかどうかの設定を行う
 *         シングルトンにするので都度newされないように注意
 */
public class ThumbLoader {

	/**
	 * Unbounded queue shared by all workers; take blocks an idle worker until an item arrives.
	 */
	private static BlockingQueue<DataHolder> sDownloadQueue;

	// ダウンロードを行うスレッド数
	private static final int THREAD_MAX_NUM = 4;

	private static BitmapFactory.Options sOptions;
	private static ThumbLoader sThumbLoader;
	/**
	 * The instance itself, passed to each callback as its self argument.
	 */
	private final ThumbLoader mSelf = ThumbLoader.this;
	private static RequestForChirashiThumb sRequestForChirashiThumb;

	/**
	 * Set by cancelRequest and cleared by doDownloadBitmap. While it is set, workers drop every
	 * item they take.
	 */
	private boolean mCancelFlag;

	/**
	 * Ids passed to cancelDownload. Nothing in this class removes them, so a later request with
	 * the same id is skipped too.
	 */
	private ArrayList<String> mChirashiIds;
	/**
	 * Shared by all workers. It is cleared before each item, set when decoding runs out of memory,
	 * and passed to the callback.
	 */
	private OutOfMemoryError mException;
	private static boolean mCacheFlg = false;
	/** ThumbDiscCache */
	private static ThumbDiscCache thumbDiscCache;

	/**
	 * private コンストラクタ
	 */
	private ThumbLoader() {
		mChirashiIds = new ArrayList<String>();
	}

	/**
	 * Returns the single instance made in the static block. Each call replaces the shared disc
	 * cache with one built for the given context.
	 */
	public static ThumbLoader getInstance(Context context)
	{
		thumbDiscCache = new ThumbDiscCache(context);
		return sThumbLoader;
	}

	/**
	 * プロトコルクラス
	 */
	public interface ThumbLoaderInterface {
		/**
		 * Runs on a download worker, not the UI thread. bitmap is null when every source failed.
		 */
		public abstract void thumbLoadDidEnd(ThumbLoader self, OutOfMemoryError exception, String id, String url,
				Bitmap bitmap, View view);
	};

	static {
		// スレッドセーフを期待して、ここでsThumbLoaderをアクセス可能にしてしまう
		sThumbLoader = new ThumbLoader();
		// Option
		sOptions = new BitmapFactory.Options();
		// inDensity equals inTargetDensity, so inScaled adds no density scaling; only inSampleSize
		// shrinks the image.
		sOptions.inScaled = true;
		sOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		sOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		// 裏でチラシ表紙のダウンロード
		sRequestForChirashiThumb = sThumbLoader.new RequestForChirashiThumb();

		// ダウンロード用のワーカースレッドを起動
		sDownloadQueue = new LinkedBlockingQueue<DataHolder>();
		// Workers start when the class loads and loop until interrupted.
		for (int i = 0; i < THREAD_MAX_NUM; i++) {
			Thread thread = new Thread(new ChirashiThumbDownloadWorker());
			thread.start();
		}
	}

	public void setImageCacheFlg(boolean cacheFlg) {
		mCacheFlg = cacheFlg;
	}

	/**
	 * すべての画像ダウンロードキャンセル
	 * 
	 */
	public void cancelRequest() {
		sRequestForChirashiThumb.cancelRequest();
	}

	/**
	 * 画像ダウンロードキャンセル 一枚だけ
	 * 
	 * @param id
	 *            対応する画像のid
	 */
	public void cancelDownload(String id) {
		sThumbLoader.mChirashiIds.add(id);
	}

	/**
	 * 画像のダウンロードを始める
	 * 
	 * @param url
	 *            画像url
	 * @param thumbLoaderInterface
	 *            画像完成webコンポーネント
	 * @param id
	 *            id
	 * @param view
	 *            画像を表示するviewを指定
	 * @param sampleSize
	 *            スケールを指定
	 */
	public void doDownloadBitmap(String url, ThumbLoaderInterface thumbLoaderInterface, String id, View view, int sampleSize) {
		
		//キャッシュモードにするフラグまとめて一箇所で
		setImageCacheFlg(false);
		// A new request ends an earlier cancelRequest, so later downloads run again.
		mCancelFlag = false;
		// メッセージの途中キャンセルの為ログをとっておく
		DataHolder dataHolder = new DataHolder();
		dataHolder.id = id;
		dataHolder.url = url;
		dataHolder.thumbLoaderInterface = thumbLoaderInterface;
		dataHolder.view = view;

		// sOptions is one object for all workers, so a decode uses the sample size from the latest
		// call. For example, 2 halves both width and height. RGB_565 takes 2 bytes per pixel.
		sOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sOptions.inSampleSize = sampleSize;

		// キューに追加
		sDownloadQueue.offer(dataHolder);

	}

	/**
	 * ダウンロード情報を格納する構造体
	 */
	public static class DataHolder {
		/**
		 * id is matched against the cancelled ids; url is both the download address and the cache
		 * file key.
		 */
		public String id;
		public String url;
		public ThumbLoaderInterface thumbLoaderInterface;
		public View view;
	}

	/**
	 * チラシサムネイルのダウンロードを行うワーカー
	 */
	private static class ChirashiThumbDownloadWorker implements Runnable {

		@Override
		public void run() {
			// イベントループ開始
			DataHolder dataHolder = null;
			Bitmap bitmap = null;
			while (true) {
				// キューから取り出す
				try {
					dataHolder = sDownloadQueue.take();
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					continue;
				}

				// A cancelled item is skipped; the worker goes on with the next one.
				if (sThumbLoader.mCancelFlag) {
					continue;
				}
				if (sThumbLoader.mChirashiIds.size() != 0 && sThumbLoader.mChirashiIds.contains(dataHolder.id)) {
					continue;
				}
				String url = dataHolder.url;

				bitmap = null;
				// An out-of-memory error of an earlier item is not passed on with this one.
				sThumbLoader.mException = null;
				// doDownloadBitmap sets mCacheFlg to false on each call, so these cache steps run
				// only while it has been set true again.
				if (mCacheFlg) {
					bitmap = thumbDiscCache.getCache(url);
				}
				if (bitmap == null) {
					// The stream, and with it the connection, is closed once the image is decoded.
					try (InputStream input = new URL(String.valueOf(url)).openStream()) {
						bitmap = BitmapFactory.decodeStream(input, null, sOptions);
					} catch (OutOfMemoryError exception) {
						exception.printStackTrace();
						System.gc();
						sThumbLoader.mException = exception;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (bitmap == null) {
					// Fallback when the stream gave no bitmap, for example on an error or data
					// that does not decode.
					bitmap = sRequestForChirashiThumb.getThumb(url);
				}
				if (mCacheFlg) {
					// saveCache returns at once for a null bitmap, so failed downloads are not
					// cached.
					thumbDiscCache.saveCache(url, bitmap);
				}
				
				try {
					if (dataHolder.thumbLoaderInterface != null) {
						dataHolder.thumbLoaderInterface.thumbLoadDidEnd(sThumbLoader.mSelf, sThumbLoader.mException, dataHolder.id, dataHolder.url,
								bitmap, dataHolder.view);
					}
				} catch (NullPointerException npe) {
					// 画像取得後、そのviewに対するactivityが破棄された場合thumbLoadDidEnd()の第6引数のviewに
					// nullがセットされている可能性が高いので、ここでスルーしておく。
					Log.i("shufoo", "サムネイル取得、activity破棄中のためスルー");
				}
			}
		}
	}
	

	/**
	 * OkHttpを使うチラシサムネイル取得
	 */
	private class RequestForChirashiThumb {

		/**
		 * Only the latest call is kept, so cancelRequest can stop just that request.
		 */
		Call mCall;

		/**
		 * コンストラクタ
		 */
		private RequestForChirashiThumb() {
		}

		/**
		 * キャンセルリクエスト
		 */
		private void cancelRequest() {
			if (mCall != null) {
				mCall.cancel();
			}
			// The flag also skips decoding responses that are still in flight, and workers skip
			// each item while it is set, until the next doDownloadBitmap clears it.
			mCancelFlag = true;
		}

		/**
		 * 画像をとってくるメソッド
		 * 
		 * @param url
		 *            画像のURL
		 * @return 取得した画像、取得できなかった場合はnull
		 */
		private Bitmap getThumb(String url) {
			Bitmap bitmap = null;
			try {
				OkHttpClient client = new OkHttpClient.Builder()
						.connectTimeout(60000, TimeUnit.MILLISECONDS)
						.readTimeout(60000, TimeUnit.MILLISECONDS)
						.build();

				Request request = new Request.Builder()
						.url(url)
						.addHeader(Constants.HTTP_HEADER_USER_AGENT, HttpUtil.getShufooUserAgent())
						.build();
				Response result = null;
				try {
					mCall = client.newCall(request);
					result = mCall.execute();
					if (result != null && result.body() != null) {
						// Only a 200 response is decoded, and not once a cancel is flagged. The
						// body is closed either way.
						if (result.code() == 200 && !sThumbLoader.mCancelFlag) {
							bitmap = BitmapFactory.decodeStream(result.body().byteStream());
						}
						result.body().close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (OutOfMemoryError exception) {
				exception.printStackTrace();
				mException = exception;
			}
			return bitmap;
		}
	}
}
