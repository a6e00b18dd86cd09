/*
 * Abstract Fragment base that hosts a WebView page and routes its events through subclass hooks.
 * CustomWebViewClient and CustomWebChromeClient offer each event to a hook first, and fall back to
 * the default behavior only when the hook returns false. When a page finishes, the client hides
 * the progress overlay, switches the back icon according to the history state, and writes a title
 * cut to width 24 into the header. A subclass must set mWebView, mHeaderLayout and mHBackButton
 * before pages load, because the callbacks use them without null checks. onPause stores a pause
 * time in ActivityResumeChecker, and onResume reads that state to either clear it or dismiss all
 * dialogs.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;

/**
 *
 * Shufoo! Base Web Fragment
 *
 * WebViewを表示するFragmentの共通基底クラス
 *
 */
public abstract class ShufooBaseFragmentWebActivity extends Fragment {

	/**
	 * UIリソース
	 */
	protected WebView mWebView;
	/**
	 * Header container; onPageFinished looks up the titleBarWeb text view inside it.
	 */
	protected LinearLayout mHeaderLayout;
	/**
	 * Header back icon. ButtonClickListener compares clicks against it, and its image is switched
	 * on or off after each page load.
	 */
	protected ImageView mHBackButton;
	/**
	 * Progress overlay, which may stay null. Nothing in this class makes it visible;
	 * onPageFinished, onReceivedError and onDestroy only hide it.
	 */
	protected FrameLayout mProgressDialog;

	protected View mView;
	protected TextView titleView_;
	protected Button backButton_;

	/**
	 * ダイアログ
	 */
	protected AlertDialog mAlert;

	// ボタンクリックのリスナー
	protected ButtonClickListener buttonClickListener = new ButtonClickListener();

	/**
	 * 終了処理
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Hides the overlay if it is still showing when the fragment is destroyed.
		closeProgressLayout();
	}

	/**
	 * WebViewの読み込みを停止
	 */
	public final void stopLoading(){
		/**
		 * アプリアクティビティが取得できない場合は処理をスキップ
		 */
		Activity activity = getActivity();
		// getActivity() returns null once the fragment is detached, and runOnUiThread needs an
		// Activity, so the stop is skipped then and also while the activity is finishing.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		/**
		 * UIスレッドにて実行
		 */
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// WebView calls must run on the UI thread. Posting here lets stopLoading be called
				// from any thread, and runOnUiThread runs it at once when the caller is already on
				// the UI thread.
				mWebView.stopLoading();
			}
		});
	}

	/**
	 * タイトルの文字列切詰
	 *
	 * 既存タイトルの文字列を表示幅24(半角=1, 全角=2)までに短縮する
	 * また切詰後の文字列には「..」を付ける
	 *
	 * @param title タイトル文字列
	 * @return 文字列切詰後のタイトル
	 */
	public static final String getShortTitle(String title){
		// Stays null until the running width first reaches 24. Later chars still add to stLength
		// but cannot replace the result.
		String result = null;

		int viewLength = 24;							// 表示可能な幅
		int cnt = 0;									// 文字数(取得位置)
		int stLength = 0;								// 表示幅
		// Throws NullPointerException for a null title; the caller in onPageFinished checks
		// TextUtils.isEmpty first.
		char[] chars = title.toCharArray();
		for (char ch : chars) {									// 取得したタイトルを1文字ずつ取得して調べていく
			// ASCII chars count 1 and every other char counts 2, so a character stored as two
			// surrogate chars counts 4.
			if (ch <= '\u007f') {						// Unicodeの0000から007fまでは半角文字
				stLength += 1;
			} else {
				stLength += 2;							// 全角文字(ダブルバイト文字)は文字数を2
			}
			cnt++;										// 文字数をカウントアップ

			if (stLength >= viewLength && result == null) {						// 表示可能な幅に達したら切り詰める
				// The cut point is cnt minus the overshoot. For 23 ASCII chars followed by a
				// full-width one, stLength is 25 at cnt 24, so 24 - (25 - 24) = 23 chars are kept
				// and '..' is added. For 13 full-width chars, the width hits exactly 24 at cnt 12,
				// so 12 chars are kept.
				result = title.subSequence(0, cnt - (stLength - viewLength)) + "..";		// 表示可能な幅までをsubSequenceで切り出す
			}
		}
		// Titles narrower than 24, including an empty one, come back unchanged. A title of width
		// exactly 24 keeps the loop's result, which is the whole title followed by '..'.
		if (stLength < viewLength) {
			result = title;
		}

		return result;
	}

	/**
	 * 画面がポートレイトか否か
	 * @return ポートレイトだったら:true, ランドスケープだったら:false
	 */
	public boolean isOrientationPortrait() {
		// Compares only with ORIENTATION_PORTRAIT, so landscape and undefined orientations both
		// give false.
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * プログレスの停止処理
	 */
	protected void closeProgressLayout(){

		if (mProgressDialog != null && mProgressDialog.getVisibility() == View.VISIBLE) {
			mProgressDialog.setVisibility(View.GONE);
		}

	}

	/**
	 * 再開チェック
	 */
	@Override
	public void onResume() {
		// On an invalid resume, all dialogs are dismissed and a GC is requested when free heap is
		// below one eighth of the current heap, e.g. under 8 MB free of 64 MB. On a valid resume,
		// only the pause time recorded by onPause is cleared.
		super.onResume();
		/**
		 * アクティビティに対し有効な再開か否かチェック
		 *
		 * タイムアウトしている場合はダイアログを閉じ、メモリ不足ならGCを行う
		 */
		if (!ActivityResumeChecker.isAliveActivity()) {
			/**
			 * ダイアログを全て閉じる
			 */
			DialogLogic.dismissAll();

			/**
			 * メモリ不足を検出
			 */
			if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 8) {
				/**
				 * ログを出力
				 */
				Log.i("Shufoo", "low memory @ BaseFragmentActivity#onResume ");

				/**
				 * GC
				 */
				System.gc();
			}
		}
		/**
		 * 時間的にこのアプリを再開して問題がない場合
		 */
		else {
			/**
			 * 一時停止に対応した時間を初期化
			 */
			ActivityResumeChecker.clearLastPauseDate();
		}
	}

	/**
	 * 一時停止
	 */
	@Override
	public void onPause() {
		super.onPause();

		// A pause time is recorded only while the fragment is attached and its activity is not
		// finishing; the empty first branch records nothing.
		if (getActivity() == null || getActivity().isFinishing()) {
		}
		else {
			/**
			 * 一時停止に対応した時間を保持
			 */
			ActivityResumeChecker.updateLastPauseDate();
		}
	}

	/**
	 * ボタンクリックのリスナークラス
	 *
	 */
	private class ButtonClickListener implements Button.OnClickListener {

		/**
		 * ボタンクリック時
		 *
		 */
		@Override
		public void onClick(View v) {
			// Only the header back icon is handled and other views do nothing. The subclass hook
			// runs first, and the WebView steps back only when the hook returns false and history
			// exists.
			if (v.equals(mHBackButton)) {

				if (!onWebBackButtonClick(v)) {
					if (mWebView.canGoBack()) mWebView.goBack();
				}

			}
		}
	}

	/**
	 * Webクライアントクラス
	 *
	 */
	public class CustomWebViewClient extends WebViewClient {

		/**
		 * ページ遷移時処理
		 *
		 * サブクラスで処理済みの場合はtrueを返し、それ以外はWebViewに任せる
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// request.getUrl() is a Uri; String.valueOf turns it into the String form the subclass
			// hook takes.
			String url = String.valueOf(request.getUrl());

			// Returning true cancels the WebView's own load of this URL; otherwise the default
			// decides.
			if (shouldWebViewOverrideUrlLoading(view, url)){
				return true;
			}

			return super.shouldOverrideUrlLoading(view, request);
		}

		/**
		 * ページロード開始時処理
		 */
		@Override
		public void onPageStarted(WebView view,String url,Bitmap favicon) {

			super.onPageStarted(view, url, favicon);

			// The hook runs after the default handling. No overlay is shown here, so a subclass
			// that wants one must show it in this hook.
			onWebViewPageStarted(view, url, favicon);

		}


		/**
		 * ページロード完了時処理
		 */
		@Override
		public void onPageFinished(WebView view,String url) {

			super.onPageFinished(view, url);

			// The overlay is hidden before the hook runs, so it goes away even if the hook returns
			// true.
			closeProgressLayout();

			/**
			 * 前画面に戻れるかチェック
			 */
			if (mWebView.canGoBack()) {
				// The 'on' image appears only when the WebView can go back, which is the same
				// condition ButtonClickListener checks before goBack.
				mHBackButton.setImageResource(R.drawable.s03_browser_back_on);
			}
			else {
				mHBackButton.setImageResource(R.drawable.s03_browser_back_off);
			}
			// true from the hook leaves the header title untouched; false lets the page title
			// replace it.
			if(onWebViewPageFinished(view, url) == false) {

				String title = view.getTitle();

				// A null or empty title keeps the previous header text. Otherwise a 30-char ASCII
				// title, for example, becomes its first 24 chars plus '..'.
				if (!TextUtils.isEmpty(title)) {

					// mHeaderLayout must contain a TextView with id titleBarWeb, otherwise setText
					// throws.
					TextView titleTextView = (TextView) mHeaderLayout.findViewById(R.id.titleBarWeb);
					titleTextView.setText(getShortTitle(title));
				}
			}
		}

		/**
		 * エラー処理
		 */
		@Override
		public void onReceivedError(WebView view,
				WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);

            // Only main-frame failures hide the overlay and reach the hook; errors on subresources
            // such as images or scripts are ignored.
            if (request.isForMainFrame()) {
                closeProgressLayout();
                onWebViewReceivedError(view, request, error);
            }
		}

		/**
		 * onReceivedHttpAuthRequest
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// super is not called, so the auth handler is left entirely to the hook, whose default
			// body is empty.
			onWebViewReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	/**
	 * ブラウザでアクセスするダイアログのクラス
	 *
	 */
	public class GoBrowserDialogListener implements android.content.DialogInterface.OnClickListener {
		/**
		 * Ignores which button was pressed and opens the WebView's current URL in another app
		 * through an ACTION_VIEW intent.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// WebViewの現在のURLを取得
			Uri uri = Uri.parse(mWebView.getUrl());

			Intent intent = new Intent();
			intent.setData(uri);
			intent.setAction(Intent.ACTION_VIEW);

			// 取得したURLに基づいて、インテントを投げる
			startActivity(intent);
		}
	}

	/**
	 * ChromeのWebChromeClient
	 */
	public class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {

			// The hook sees the title before the default handling; the header text itself is set
			// in onPageFinished, not here.
			webChromeOnReceivedTitle(view, title);

			super.onReceivedTitle(view, title);
		}

		/*
		 * alert()
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

			// A hook that returns true takes over the alert and must confirm or cancel result
			// itself.
			if (webChromeOnJsAlert(view, url, message, result)) {
				// サブクラスで処理済み
				return true;
			}

			return super.onJsAlert(view, url, message, result);
		}

		/**
		 * 位置情報の許可要求をサブクラスへ通知
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(
				String origin, GeolocationPermissions.Callback callback) {

			// super is not called, so granting or denying location access through callback is left
			// to the subclass hook.
			webChromeOnGeolocationPermissionsShowPrompt(origin, callback);
		}

	}

	/**
	 * 戻るボタン押下時イベント
	 *
	 * @param v
	 * @return true:処理済み(既定の戻る処理を行わない), false:既定の戻る処理を行う
	 */
	protected abstract boolean onWebBackButtonClick(View v);

	/**
	 * 再読み込みボタン押下時イベント
	 *
	 * @param v
	 */
	protected abstract boolean onWebReloadButtonClick(View v);


	/**
	 * 次へボタン押下時イベント
	 *
	 * @param v
	 */
	protected abstract boolean onWebForwardButtonClick(View v);

	/**
	 * 前画面へ戻るボタン押下時イベント
	 *
	 * @param v
	 */
	protected abstract boolean onBackButtonClick(View v);


	/**
	 * 再取得ボタン押下時イベント
	 *
	 * @param v
	 */
	protected abstract boolean onErrorReAcquisitionButtonClick(View v);

	/**
	 * Webサイト遷移時処理
	 *
	 * @param view
	 * @param url
	 * @return true:処理済み, false:WebViewに任せる
	 */
	protected abstract boolean shouldWebViewOverrideUrlLoading(WebView view, String url);

	/**
	 * Webサイト遷移時通知処理
	 *
	 * @param view
	 * @param url
	 * @param favicon
	 *
	 */
	protected abstract void onWebViewPageStarted(WebView view,String url,Bitmap favicon);

	/**
	 * Webサイト完了時通知処理
	 *
	 * @param view
	 * @param url
	 * @return true:処理済み(タイトルを設定しない), false:ページタイトルをヘッダーに設定する
	 */
	protected abstract boolean onWebViewPageFinished(WebView view,String url);


	/**
	 * Webサイト読み込みエラー時処理(メインフレームのみ)
	 *
	 * @param view
	 * @param request
	 * @param error
	 */
	protected abstract void onWebViewReceivedError(WebView view,
			WebResourceRequest request, WebResourceError error);

	/**
	 * Webサイト認証処理
	 *
	 * @param view
	 * @param handler
	 * @param host
	 * @param realm
	 */
	protected void onWebViewReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {

	}

	/**
	 * Webサイトタイトル通知処理
	 *
	 * @param view
	 * @param title
	 */
	protected void webChromeOnReceivedTitle(WebView view, String title) {

	}

	/**
	 * Webサイトjs処理
	 *
	 * @param view
	 * @param url
	 * @param message
	 * @param result
	 * @return true:処理済み, false:既定のalert処理を行う
	 */
	protected boolean webChromeOnJsAlert(WebView view, String url, String message,
			JsResult result) {
		// false lets the WebView run its built-in alert handling.
		return false;
	}

	/**
	 * 位置情報の許可要求時処理
	 *
	 * @param origin
	 * @param callback
	 */
	protected void webChromeOnGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	}

}
