/*
 * Opens either the flyer viewer or the shop info screen for one shop, depending on what two
 * chained API calls return. callViewer stores its arguments in fields and shows a progress dialog
 * unless finish is set. After 100 ms on the main thread it starts APIShop; that callback reads
 * flyers of the viewer search type from ChirashiTable, picks a row and starts APIContents. If
 * contents load, a viewer Intent is launched; any error, missing shop name, empty result or
 * unmatched contents ID falls back to handleError, which opens the shop info screen instead. The
 * fields are overwritten on each call, so one instance serves one launch at a time.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.MalformedURLException;

import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;

/**
 * アクティビティのコンテキストを使ったアイテムのビューア起動呼び出しを行う。
 *
 */

public class ShopInfoOrViewer {

	/**
	 * Created only when finish is false; Common.endProgressDialog's return value replaces it when
	 * either path ends.
	 */
	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	private String mShopId;
	private boolean mFinish;
	private boolean mScheme;
	private APIShop apiShop_;
	private APIContents apiContents_;
		
	/**
	 * ビューア(or店舗画面）起動
	 *
	 * @param activity			startActivityするアクティビティ
	 * @param shopId			選択した店舗のID
	 * @param contentsId		選択した店舗のコンテンツID
	 * @param finish			trueの場合は起動後に呼び出し元アクティビティを終了する
	 * @param scheme			スキーマからの起動フラグ
	 * 
	 * @throws Exception
	 */
	public void callViewer(Activity activity, String shopId, String contentsId, 
			boolean finish, boolean scheme) throws NullPointerException, Exception {

		// These fields are read later by handleError and finish(), which run from callbacks after
		// callViewer has already returned.
		mActivity = activity;
		mShopId = shopId;
		mFinish = finish;
		mScheme = scheme;

		if (!finish) {
			// finishが立っていない場合は
			// プログレスダイアログを表示する。
			mProgressDialog = Common.showProgressDialog(activity);
		}

		// The API work starts on the main thread 100 ms later; callViewer itself returns
		// immediately.
		Handler handler = new Handler(activity.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {

				apiShop_ = new APIShop(activity, new APIShop.APIShopHolder() {						
					public void endAPIShop(APIShop api, Exception e) {
						// The APIShop result is re-posted to the main looper 200 ms later, so
						// cursor work, startActivity and dialog handling run on the UI thread
						// whatever thread endAPIShop came from.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							public void run() {
								// A failed request or a response without a shop name goes straight
								// to the shop info screen.
								if (e != null || apiShop_.shopName_ == null) {

									handleError(e, false);

									return;
								}

								Cursor cursor = createCursor();

								// An empty result set is handled the same way as a null cursor,
								// after closing the cursor if one exists.
								if (cursor == null || !cursor.moveToFirst()) {
									// 公開中のチラシがない場合
									if (cursor != null) cursor.close();
									handleError(null, true);
									return;
								}

								// With a contents ID, rows are scanned from the first until column
								// 16 equals it; e.g. IDs "X","A" with contentsId "A" stop on the
								// second row. Without one, the first row in _id order is used.
								if (!TextUtils.isEmpty(contentsId)) {
									Logger.debug("opening viewer directlly with chirashiID:"+contentsId + " cursour count:"+cursor.getCount());
									boolean found = false;
									while (true) {
										String rowContentsId = cursor.getString( 16 );
										if ( contentsId.equals(rowContentsId) ) {
											Logger.debug("found contentsId:"+contentsId);
											found = true;
											break;
										}
										if ( cursor.moveToNext() == false ) {
											break;
										}
									}
									// No matching row: close the cursor and show the shop info
									// screen.
									if ( found == false ) {
										cursor.close();
										handleError(null, true);
										return;
									}
								}

								Chirashi chirashi =
									Chirashi.createChirashi(cursor);
								// The cursor is closed only after createChirashi has read the
								// current row.
								cursor.close();

								apiContents_ = new APIContents(new ChirashiViewHolder() {
									public void contentsDidLoad(Object apiObj,
											Exception e, Object sub) {
										if (e != null) {

											handleError(e, true);

											return;
										}


										// With finish set the viewer is hosted by
										// BaseFragmentActivity; otherwise ViewerActivity is
										// started directly.
										Class<?> activityClass = null;
										if (finish) {
											activityClass = BaseFragmentActivity.class;
										} else {
											activityClass = ViewerActivity.class;
										}

										Intent intent = new Intent(activity, activityClass);
										intent.putExtra("Activity", Constants.ACTIVITY_VIEWER);
										intent.putExtra("SearchType", Constants.SEARCH_TYPE_VIEWER_URI);
										intent.putExtra("shopid", shopId);
										intent.putExtra("APIContents", apiContents_);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("scheme", mScheme);

										activity.startActivityForResult(intent, 0);

										// The caller is finished only when finish was passed true,
										// and the dialog is ended after the new activity is
										// requested.
										finish();

										mProgressDialog = Common.endProgressDialog(mProgressDialog);
									}
									
									public void onChirashiTimeOver() {
										handleError(e, true);
									}
								}, chirashi);

								try {
									apiContents_.start();
								} catch (MalformedURLException e) {
									// URLのエラーは無視する。
								}
							}
						}, 200);
					}
				}, shopId, Constants.SEARCH_TYPE_VIEWER_URI);

				try {
					apiShop_.start();
				} catch (MalformedURLException e) {
					// URLのエラーは無視する。
				}

			}
		}, 100);

	}

	/**
	 * 検索タイプ37のチラシを取得するカーソル
	 * @return cursor
	 */
	private Cursor createCursor() {
		// Selects every Chirashi column for rows whose searchType_ equals the same viewer search
		// type passed to APIShop, ordered by _id ascending.
		Cursor cursor = ShufooDBAccessor
				.getReadableDatabase()
				.query("ChirashiTable",
						Chirashi.ALL,
						String.format("searchType_ = %d", Constants.SEARCH_TYPE_VIEWER_URI),
						null, null, null, "_id");
		return cursor;
	}

	/**
	 * Prints any exception, then opens BaseFragmentActivity on the shop info screen for mShopId
	 * with the stored scheme flag.
	 */
	private void handleError(Exception e, boolean deletedChirashi) {
		if (e != null)
			e.printStackTrace();

		// 店舗画面を起動させる。
		Intent intent = new Intent(mActivity, BaseFragmentActivity.class);
		intent.putExtra("Activity", Constants.ACTIVITY_SHOP_INFO);
		intent.putExtra("shopid", mShopId);
		intent.putExtra("scheme", mScheme);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		mActivity.startActivityForResult(intent, 0);

		finish();

		mProgressDialog = Common.endProgressDialog(mProgressDialog);
	}
	
	/**
	 * Does nothing unless finish was passed true to callViewer.
	 */
	private void finish() {
		if (mFinish) {
			mActivity.finish();
			return;
		}
	}
}
