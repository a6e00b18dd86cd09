/*
 * Shared static helpers: dialog display that skips missing or finishing contexts and registers
 * shown dialogs with DialogLogic, image teardown and a point-award animation for views, string
 * shortening, SUID and server-time-gap handling, conversion of Content to Chirashi, object file
 * storage, and blocking form POSTs through OkHttp. Every dialog path reaches showDialog through
 * showError or the base showRetry overload. setTimeGap writes the preference that
 * isPublishHasEnded reads, so the correction stays zero until a gap has been saved. The network
 * calls block until the server answers.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import jp.pelriza.ecnavixshufoo.AnalyticsWebInterface;
import jp.pelriza.ecnavixshufoo.R;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.DeviceIDDao;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.entities.Content;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * アプリ共通の処理
 */
public class Common {

	private Common() {
	}

	/**
	 * 指定時間スリープする(割り込みは無視)
	 * @param millis ミリ秒
	 */
	public static void trySleep(long millis) {
		// On interruption it returns early and the exception is swallowed, so callers can't tell a
		// shortened sleep from a full one.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// 何もしない
		}
	}

	// ---------------------------------------------------------------- ダイアログ

	/**
	 * ダイアログを出せない状態か(Contextなし、または終了中のActivity)
	 */
	private static boolean cannotShowDialog(Context context) {
		// Showing a dialog for a finishing Activity can fail with a window token error, so every
		// dialog builder checks this first.
		return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
	}

	/**
	 * 読み込み中のプログレスダイアログを表示する
	 * @return 表示したダイアログ(表示できない場合null)
	 */
	public static ProgressDialog showProgressDialog(Context context) {
		// Has no title and no cancel listener; the back key still closes it, because the full
		// overload makes it cancelable.
		return showProgressDialog(context, null, Constants.MESSAGE_LOADING, null);
	}

	/**
	 * プログレスダイアログを表示する
	 * @param title タイトル(nullでなし)
	 * @param message メッセージ
	 * @param cancelListener 戻るキーで閉じた時のリスナ(null可)
	 * @return 表示したダイアログ(表示できない場合null)
	 */
	public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message,
			DialogInterface.OnCancelListener cancelListener) {
		if (cannotShowDialog(context)) {
			return null;
		}
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (title != null) {
			progressDialog.setTitle(title);
		}
		progressDialog.setMessage(message);
		// The back key cancels the dialog and calls cancelListener; outside touches are ignored,
		// so a stray tap doesn't abort a load.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(cancelListener);
		// showDialog swallows a BadTokenException, so the returned dialog may not actually be
		// showing.
		showDialog(progressDialog);
		return progressDialog;
	}

	/**
	 * プログレスダイアログを閉じる
	 * @return 常にnull(保持している変数のクリア用)
	 */
	public static ProgressDialog endProgressDialog(ProgressDialog progressDialog) {
		dismissProgressDialog(progressDialog);
		// Returning null lets callers write dialog = endProgressDialog(dialog) to dismiss the
		// dialog and drop the reference in one step.
		return null;
	}

	/**
	 * プログレスダイアログを閉じる
	 */
	public static void dismissProgressDialog(ProgressDialog progressDialog) {
		// Null and already dismissed dialogs are skipped, so a second call does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 「情報の取得ができませんでした」の再取得ダイアログ
	 * @param isFinish 閉じるボタンでActivityを終了するか
	 * @param retryListener 再取得ボタンのリスナ
	 */
	public static AlertDialog showRetry(Context context, boolean isFinish, DialogInterface.OnClickListener retryListener) {
		// The check is repeated here because context.getString runs before the inner overloads
		// check, and a null context would throw at that call.
		if (cannotShowDialog(context)) {
			return null;
		}
		return showRetry(context, context.getString(R.string.error_data), isFinish, retryListener, null);
	}

	/**
	 * 再取得ダイアログ
	 * @param message メッセージ
	 * @param isFinish 閉じるボタンでActivityを終了するか
	 * @param retryListener 再取得ボタンのリスナ
	 * @param dismissListener 閉じた時のリスナ(null可)
	 */
	public static AlertDialog showRetry(Context context, String message, boolean isFinish,
			DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
		if (cannotShowDialog(context)) {
			return null;
		}
		// The dismiss listener is attached after the dialog is shown but still fires on the later
		// dismiss; it is skipped when the builder returned null.
		AlertDialog dialog = showRetry(context, message, context.getString(R.string.reget_button_label), isFinish, retryListener);
		if (dialog != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		return dialog;
	}

	/**
	 * 再取得ダイアログ(閉じるボタンと再取得ボタン、キャンセル不可)
	 * @param message メッセージ
	 * @param retryLabel 再取得ボタンの文言
	 * @param isFinish 閉じるボタンでActivityを終了するか
	 * @param retryListener 再取得ボタンのリスナ
	 * @return 表示したダイアログ(表示できない場合null)
	 */
	public static AlertDialog showRetry(final Context context, String message, String retryLabel, final boolean isFinish,
			DialogInterface.OnClickListener retryListener) {
		if (cannotShowDialog(context)) {
			return null;
		}
		// Close is the positive button and retry the negative one. Close finishes the Activity
		// only when isFinish is true and the context is an Activity.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishIfNeeded(context, isFinish);
					}
				})
				.setNegativeButton(retryLabel, retryListener)
				.create();
		// Neither the back key nor an outside touch closes it, so the user must choose close or
		// retry.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return showDialog(dialog);
	}

	/**
	 * タイトル「エラー」付きのエラーダイアログ
	 * @param isFinish 閉じるボタンでActivityを終了するか
	 */
	public static AlertDialog showError(Context context, String message, boolean isFinish) {
		// The title is a fixed literal, not a string resource.
		return showError(context, "エラー", message, isFinish);
	}

	/**
	 * タイトルなしのエラーダイアログ
	 * @param isFinish 閉じるボタンでActivityを終了するか
	 */
	public static AlertDialog showErrorNoTitle(Context context, String message, boolean isFinish) {
		return showError(context, null, message, isFinish);
	}

	private static AlertDialog showError(final Context context, String title, String message, final boolean isFinish) {
		if (cannotShowDialog(context)) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		AlertDialog dialog = builder
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishIfNeeded(context, isFinish);
					}
				})
				.create();
		// As with the retry dialog, only the close button can dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return showDialog(dialog);
	}

	/**
	 * Registers the dialog with DialogLogic only when show succeeds; the dialog is returned either
	 * way.
	 */
	private static AlertDialog showDialog(AlertDialog dialog) {
		try {
			dialog.show();
			DialogLogic.addReference(dialog);
		} catch (WindowManager.BadTokenException e) {
			//破棄されてしまったActivityに表示させようとする場合に発生
			Log.i("shufoo", "破棄中のダイアログ表示");
		}
		return dialog;
	}

	/**
	 * Contexts that aren't Activities, such as the application context, can't be finished, so
	 * isFinish is ignored for them.
	 */
	private static void finishIfNeeded(Context context, boolean isFinish) {
		if (isFinish && context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	// ---------------------------------------------------------------- View

	/**
	 * ImageViewの画像(サムネイル等)を子Viewまで外す. 背景・リスナはそのまま.
	 * <p>
	 * Bitmapはrecycleしない(setImageResourceの画像はリソースのキャッシュと共有され、
	 * recycleすると同じ画像を次に描画した時に落ちるため). 外した画像はGCで解放される.
	 * </p>
	 */
	public static void cleanupViewWithThumb(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			//関連付けられているDrawableの関連付け解除
			imageView.unscheduleDrawable(drawable);
			if (drawable != null) {
				drawable.setCallback(null);
			}
			//Drawableを解除
			imageView.setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The child count is read on each pass; the loop adds and removes no children, so the
			// count stays fixed.
			for (int i = 0; i < group.getChildCount(); i++) {
				cleanupViewWithThumb(group.getChildAt(i));
			}
		}
	}

	/**
	 * ポイント獲得のアニメーション. 画像を中央に重ねてアニメーションし、終わったら取り除く.
	 * @param parent 画像を重ねるView
	 * @param drawableRes 画像
	 * @param animRes アニメーション
	 */
	public static void startPointGetAnimation(Activity activity, final ViewGroup parent, int drawableRes, int animRes) {
		// Nothing happens when the Activity is finishing or there is no parent to overlay.
		if (activity == null || activity.isFinishing() || parent == null) {
			return;
		}
		final ImageView imageView = new ImageView(activity);
		imageView.setImageResource(drawableRes);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT is a RelativeLayout rule, so the image is centered only when the parent
		// lays out RelativeLayout parameters.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The image is added before the animation starts and removed only after it ends, so each
		// call adds one temporary child.
		parent.addView(imageView, params);

		Animation animation = AnimationUtils.loadAnimation(activity, animRes);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 描画中に取り除かないよう後で行う
				parent.post(new Runnable() {
					@Override
					public void run() {
						parent.removeView(imageView);
					}
				});
			}
		});
		imageView.startAnimation(animation);
	}

	/**
	 * 画面サイズがxlargeか
	 */
	public static boolean isXLarge(Context context) {
		// The size bits are masked out of screenLayout. The size constants rise from small to
		// xlarge, so the comparison matches xlarge and any larger size value.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	// ---------------------------------------------------------------- 文字列

	/**
	 * 文字数を超える場合は先頭から文字数分に「..」を付ける
	 * 例: ("あいうえお", 3) → "あいう.."
	 */
	public static String getShortText(String text, int length) {
		// Null passes through. Text of exactly length characters is kept whole, so the result is
		// at most length + 2 characters.
		if (text == null || text.length() <= length) {
			return text;
		}
		return text.substring(0, length) + "..";
	}

	/**
	 * 文字数を超える場合は先頭と末尾tailLength文字を残し、間を「..」にする(残すのは合わせてlength文字)
	 * 例: ("あいうえおかきくけこ", 6, 2) → "あいうえ..けこ"
	 */
	public static String getShortText(String text, int length, int tailLength) {
		if (text == null || text.length() <= length) {
			return text;
		}
		// Keeps length − tailLength leading characters and tailLength trailing ones, so the kept
		// text totals length, plus the two dots.
		return text.substring(0, length - tailLength) + ".." + text.substring(text.length() - tailLength);
	}

	/**
	 * DMタイトル: maxLength文字を超える場合はlength文字に「..」を付ける(合わせてmaxLength文字以内)
	 */
	public static String getDMShortText(String text, int length, int maxLength) {
		// Whether to cut depends on maxLength, but the kept prefix depends on length.
		// ("あいうえおかきくけこ", 6, 8) has 10 > 8 characters and gives "あいうえおか..", while a 7-character
		// text is returned whole.
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, length) + "..";
	}

	/**
	 * バイト配列の16進文字列(小文字)
	 */
	public static String hexToString(byte[] bytes) {
		return JWTUtil.byteArrayToHexString(bytes);
	}

	// ---------------------------------------------------------------- 識別・時刻・遷移

	/**
	 * SUID("pelriza00oa000" + 端末IDのMD5)
	 * <p>
	 * 初期化(SettingFragment)ではSUIDを端末IDとして書き戻すので、端末IDが既にSUIDの形ならそのまま返す.
	 * </p>
	 */
	public static String getSUID(Context context) {
		String deviceId = new DeviceIDDao().getDeviceId(context);
		// The stored ID is compared with the format's output for an empty argument; a match means
		// it is already a SUID, so the prefix is never applied twice.
		if (deviceId.startsWith(String.format(Constants.SUID_FORMAT, ""))) {
			return deviceId;
		}
		// Otherwise the format wraps the value from AnalyticsWebInterface.getSUID.
		return String.format(Constants.SUID_FORMAT, AnalyticsWebInterface.getSUID(context));
	}

	/**
	 * サーバー時刻と端末時刻のずれを保存する
	 */
	public static void setTimeGap(Context context, Date serverDate) {
		// The gap is positive when the server is ahead: server 10:00:05 against device 10:00:00
		// stores 5000 ms.
		long gap = serverDate.getTime() - System.currentTimeMillis();
		// commit writes synchronously, so the gap is saved before this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(Constants.KEY_SERVER_TIME_DIFF, gap).commit();
	}

	/**
	 * 掲載終了しているか(端末時刻をサーバー時刻のずれで補正して判定)
	 * @param end 掲載終了日時
	 * @return 補正した現在時刻が終了日時より後ならtrue
	 */
	public static boolean isPublishHasEnded(Context context, Date end) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Adds the stored gap to device time; with no saved gap the default 0 leaves plain device
		// time. With a gap of 5000, an end time of 10:00:03 counts as ended at device time
		// 10:00:00.
		long now = System.currentTimeMillis() + pref.getLong(Constants.KEY_SERVER_TIME_DIFF, 0);
		return now > end.getTime();
	}

	/**
	 * Pushの種類から遷移先のキーを取得する(LaunchActivity / BaseFragmentActivity)
	 * <ul>
	 * <li>info, edm → 10 (Myページ)</li>
	 * <li>chirashi → 2 (お気に入り)</li>
	 * <li>today, tomorrow, fresh → 11 (チラシ)</li>
	 * <li>favsum, minifav, minimy, mini → 35 (お店の新着情報)</li>
	 * <li>その他 → defaultKey</li>
	 * </ul>
	 */
	public static int getTargetKeyForPush(String pushType, int defaultKey) {
		// Calling equals on the constants lets a null pushType fall through to defaultKey.
		if (Constants.PUSH_TYPE_INFO.equals(pushType) || Constants.PUSH_TYPE_EDM.equals(pushType)) {
			return Constants.ACTIVITY_MYPAGE_PUSH;
		} else if (Constants.PUSH_TYPE_CHIRASHI.equals(pushType)) {
			return Constants.ACTIVITY_FAVORITE;
		} else if (Constants.PUSH_TYPE_TODAY.equals(pushType) || Constants.PUSH_TYPE_TOMORROW.equals(pushType)
				|| Constants.PUSH_TYPE_FRESH.equals(pushType)) {
			return Constants.ACTIVITY_CHIRASHI;
		} else if (Constants.PUSH_TYPE_FAVSUM.equals(pushType) || Constants.PUSH_TYPE_MINI_FAV.equals(pushType)
				|| Constants.PUSH_TYPE_MINI_MY.equals(pushType) || Constants.PUSH_TYPE_MINI.equals(pushType)) {
			return Constants.SEARCH_TYPE_NEW_SHOP_INFO;
		}
		return defaultKey;
	}

	/**
	 * 検索タイプを対応する履歴の検索タイプにする(対応がなければそのまま)
	 */
	public static int changeSearchType(int searchType) {
		switch (searchType) {
		case Constants.SEARCH_TYPE_GPS:
			return Constants.SEARCH_TYPE_GPS_HISTORY;
		case Constants.SEARCH_TYPE_AREA:
			return Constants.SEARCH_TYPE_AREA_HISTORY;
		case Constants.SEARCH_TYPE_ZIPCODE:
			return Constants.SEARCH_TYPE_ZIPCODE_HISTORY;
		case Constants.SEARCH_TYPE_SHOPNAME:
			return Constants.SEARCH_TYPE_SHOPNAME_HISTORY;
		case Constants.SEARCH_TYPE_ADDRESSINFO_VIEWER:
			return Constants.SEARCH_TYPE_ADDRESSINFO_VIEWER_HISTORY;
		case Constants.SEARCH_TYPE_MYAREA:
			return Constants.SEARCH_TYPE_MYAREA_HISTORY;
		default:
			return searchType;
		}
	}

	/**
	 * 世界測地系→日本測地系の緯度
	 */
	public static double convertToTokyoLatitude(double lat, double lng) {
		// The full datum conversion runs for both coordinates, and only the requested one is kept.
		return toTokyo(lat, lng).getLatitudeE6() / MapUtil.GeoPoint.POW;
	}

	/**
	 * 世界測地系→日本測地系の経度
	 */
	public static double convertToTokyoLongitude(double lat, double lng) {
		return toTokyo(lat, lng).getLongitudeE6() / MapUtil.GeoPoint.POW;
	}

	private static MapUtil.GeoPoint toTokyo(double lat, double lng) {
		// Degrees are multiplied by MapUtil.GeoPoint.POW, and the int cast truncates toward zero,
		// so any fraction below one unit of that scale is lost before conversion.
		return MapUtil.wgsToTky(new MapUtil.GeoPoint((int) (lat * MapUtil.GeoPoint.POW), (int) (lng * MapUtil.GeoPoint.POW)));
	}

	// ---------------------------------------------------------------- 変換

	/**
	 * コンテンツ(表示対象の店舗)をチラシにする
	 * @param index リスト内の位置
	 */
	public static Chirashi convertContentToChirashi(Content content, int index) {
		// All shop fields come from content.getCurrentShop(), so the result describes whichever
		// shop the Content currently selects.
		Content.ContentShop shop = content.getCurrentShop();
		Chirashi chirashi = new Chirashi();
		chirashi.chirashiIndex_ = index;
		chirashi.id_ = shop.getChirashiId();
		chirashi.contentId_ = content.getContentId();
		chirashi.title_ = content.getTitle();
		chirashi.publishStartTime_ = content.getPublishStartTime();
		chirashi.publishEndTime_ = content.getPublishEndTime();
		chirashi.publishDisplayTime_ = content.getPublishDisplayTime();
		// Boolean.TRUE.equals treats null as false, so a missing flag becomes 0.
		chirashi.timeShowPermit_ = Boolean.TRUE.equals(content.getTimeShowPermit()) ? 1 : 0;
		chirashi.thumb_ = content.getThumbnailURI();
		// APIContents / APILink はファイル名を直接つなぐので「/」で終わらせる
		String contentURI = content.getContentURI();
		// Example: "a/b" becomes "a/b/", "a/b/" stays the same, and null stays null.
		chirashi.contentURI_ = (contentURI == null || contentURI.endsWith("/")) ? contentURI : contentURI + "/";
		chirashi.ticker_ = content.getTicker();
		chirashi.shopId_ = shop.getId();
		chirashi.shopName_ = shop.getName();
		chirashi.categoryId_ = shop.getCategoryId();
		chirashi.newShop_ = Boolean.TRUE.equals(shop.getNewShopFlag()) ? 1 : 0;
		chirashi.coupon_ = shop.getCoupon();
		chirashi.minichira_ = shop.getHasMini() ? 1 : 0;
		// Converted content carries no group; the field gets the empty string rather than null.
		chirashi.groupId_ = "";
		return chirashi;
	}

	/**
	 * コンテンツのリストをチラシのリストにする(位置はリストの順)
	 */
	public static ArrayList<Chirashi> convertContentToChirashiList(ArrayList<Content> contentList) {
		// Each Chirashi gets its list position as chirashiIndex_, so the first Content has index
		// 0.
		ArrayList<Chirashi> chirashiList = new ArrayList<Chirashi>(contentList.size());
		for (int i = 0; i < contentList.size(); i++) {
			chirashiList.add(convertContentToChirashi(contentList.get(i), i));
		}
		return chirashiList;
	}

	// ---------------------------------------------------------------- ファイル

	/**
	 * アプリ領域のファイルからオブジェクトを読み込む
	 * @return ファイルがない、または読めない場合null
	 */
	public static Object readObjectFromFile(Context context, String fileName) {
		// Checking for the file first means a missing file returns null without printing an
		// exception.
		if (!context.getFileStreamPath(fileName).exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(fileName));
			// The caller must cast the result; a corrupt file or a class that no longer matches is
			// printed and reported as null.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				// Close errors are ignored, so they can't replace the result already chosen.
				try { in.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * オブジェクトをアプリ領域のファイル(context.getFileStreamPath(fileName))に書き込む
	 */
	public static void writeObjectToFile(Context context, Object object, String fileName) {
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file with that name.
			out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (Exception e) {
			// Failures, including an object that isn't Serializable, are only printed, and the
			// file may be left partial or empty.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception e) {}
			}
		}
	}

	// ---------------------------------------------------------------- 通信(ワーカースレッドで呼ぶこと)

	/**
	 * フォームをPOSTする(空の値も送る)
	 * @return レスポンス(本文は閉じてある。ステータスのみ参照する)
	 */
	public static Response sendPostRequest(String url, List<Pair<String, String>> params) throws IOException {
		FormBody.Builder form = new FormBody.Builder();
		for (Pair<String, String> param : params) {
			// Null values become "" so that the key is still sent.
			form.add(param.first, param.second == null ? "" : param.second);
		}
		return post(url, form.build());
	}

	/**
	 * 初期化時にPush登録をやり直す(端末トークンとSUIDのみで登録する)
	 * @return レスポンス(本文は閉じてある。ステータスのみ参照する)
	 */
	public static Response sendPostRequestForInitPush(String appVersion, String registrationId, String suid) throws IOException {
		FormBody body = new FormBody.Builder()
				.add("appid", Constants.ALLIANCE_APP_ID)
				.add("appversion", appVersion)
				.add("devicetoken", registrationId)
				.add("suid", suid)
				.build();
		// Goes through the shared post helper, so the body is already closed on return.
		return post(Constants.SERVER_PUSH, body);
	}

	private static Response post(String url, FormBody body) throws IOException {
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.addHeader(Constants.HTTP_HEADER_USER_AGENT, HttpUtil.getShufooUserAgent())
				.build();
		// execute blocks until the server responds; network failures surface as IOException.
		Response response = new OkHttpClient().newCall(request).execute();
		if (response.body() != null) {
			// Closing the body here releases the connection, so callers can read only the status
			// and headers.
			response.body().close();
		}
		return response;
	}

	/**
	 * ログイン情報で署名したリクエストをPOSTする(ポイント取得・付与)
	 * <p>
	 * ヘッダ X-ECNSH-Application / X-ECNSH-Request-Time(UNIX秒) / X-ECNSH-Session(セッションID) /
	 * X-ECNSH-Signature(JWT: {"alg":"HS256"} と、application・request_time・session・user_id を
	 * キー順に並べたJSONを、ユーザーのキーでHMAC-SHA256署名したもの)、本文は user_id のフォーム.
	 * </p>
	 * @return レスポンス(本文は呼び出し側で読んで閉じる)
	 */
	public static Response sendPostRequestForPoint(String url, String sessionId, String userId, String key) throws Exception {
		// The request time is in whole seconds, and the same string goes into the signed claims
		// and the header, so the two match.
		String requestTime = String.valueOf(System.currentTimeMillis() / 1000);

		TreeMap<String, String> claims = new TreeMap<String, String>();
		claims.put("application", Constants.HTTP_HEADER_X_ECNSH_APPLICATION_VALUE);
		claims.put("request_time", requestTime);
		claims.put("session", sessionId);
		claims.put("user_id", userId);

		// The signed input is the encoded header and the encoded payload joined by '.'; the
		// encoded HMAC of that text, made with the user's key, is appended as the third part.
		String unsigned = JWTUtil.urlSafeBase64Encoding(Constants.JWT_HEADER) + "."
				+ JWTUtil.urlSafeBase64Encoding(JWTUtil.createPayloadJsonByTreeMap(claims));
		String jwt = unsigned + "." + JWTUtil.urlSafeBase64Encoding(JWTUtil.toHmacSHA256(unsigned, key));

		FormBody body = new FormBody.Builder()
				.add("user_id", userId)
				.build();
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.addHeader(Constants.HTTP_HEADER_USER_AGENT, HttpUtil.getShufooUserAgent())
				.addHeader(Constants.HTTP_HEADER_X_ECNSH_APPLICATION, Constants.HTTP_HEADER_X_ECNSH_APPLICATION_VALUE)
				.addHeader(Constants.HTTP_HEADER_X_ECNSH_REQUEST_TIME, requestTime)
				.addHeader(Constants.HTTP_HEADER_X_ECNSH_SESSTION, sessionId)
				.addHeader(Constants.HTTP_HEADER_X_ECNSH_SIGNATURE, jwt)
				.build();
		// Unlike post, this leaves the response body open for the caller to read and close.
		return new OkHttpClient().newCall(request).execute();
	}
}
