/*
 * Abstract activity base for a modal WebView screen, built on ShufooBaseActivity. Its
 * WebViewClient shows a touch-blocking progress overlay on each page start and hides it on finish
 * or error. It also switches the back icon and writes a title cut to width 24 into the header.
 * ButtonClickListener maps five views to back, forward, reload, footer back and close, and each
 * callback or button offers the event to a subclass hook first. Close always returns RESULT_OK
 * with DISPLAY_CLOSE_FLAG. mWebView, mHeaderLayout and mHBackButton must be set before pages load;
 * without mView, no overlay is shown.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.pelriza.ecnavixshufoo.constants.Constants;

public abstract class ShufooBaseModalWebActivity extends ShufooBaseActivity {

	/**
	 * UIリソース
	 */
	protected WebView mWebView;
	/**
	 * Header container; onPageFinished looks up the titleBarWeb text view inside it.
	 */
	protected LinearLayout mHeaderLayout;
	protected ImageView mHBackButton;
	protected ImageView mHNextButton;
	protected ImageView mHCloseButton;
	/**
	 * Footer back button: it steps back in history, or closes the activity when no history is
	 * left.
	 */
	protected ImageView mFBackButoon;
	protected ImageView mHReloadButton;
	/**
	 * Found again under mView each time showProgress runs; it stays null before the first call,
	 * and closeProgressLayout allows that.
	 */
	protected FrameLayout mProgressDialog;

	protected View mView;
	protected TextView titleView_;
	protected Button backButton_;

	/**
	 * AlertDialog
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
		// Hides the overlay if it is still visible when the activity is destroyed.
		closeProgressLayout();
	}

	/**
	 * インジケーターを表示させる
	 * @param text
	 */
	protected void showProgress(String text) {
		// Hides any visible overlay before showing it again with the new label.
		closeProgressLayout();

		// Without mView nothing is shown, and mProgressDialog keeps its previous value.
		if (mView != null) {
			// The layout under mView must contain R.id.progress with a TextView
			// R.id.ProgressBarTitleForWeb, or the following lines throw.
			mProgressDialog = (FrameLayout) mView.findViewById(R.id.progress);
			mProgressDialog.setVisibility(View.VISIBLE);
			TextView pressText = (TextView) mProgressDialog.findViewById(R.id.ProgressBarTitleForWeb);
			pressText.setText(text);
			// Consuming every touch keeps taps from reaching the WebView underneath while loading;
			// each call replaces the previous listener.
			mProgressDialog.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// タッチイベントを無効にする
					return true;
				}
			});
		}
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
	protected String getShortTitle(String title){
		// Same width rule: ASCII counts 1, other chars count 2, and the limit is 24.
		String result = null;

		int viewLength = 24;							// 表示可能な幅
		int cnt = 0;									// 文字数(取得位置)
		int stLength = 0;								// 表示幅
		char[] chars = title.toCharArray();
		for (char ch : chars) {									// 取得したタイトルを1文字ずつ取得して調べていく
			if (ch <= '\u007f') {						// Unicodeの0000から007fまでは半角文字
				stLength += 1;
			} else {
				stLength += 2;							// 全角文字(ダブルバイト文字)は文字数を2
			}
			cnt++;										// 文字数をカウントアップ

			if (stLength >= viewLength && result == null) {						// 表示可能な幅に達したら切り詰める
				// For six ASCII chars followed by ten full-width ones, the width reaches exactly
				// 24 at the 15th char, so 15 - 0 = 15 chars are kept plus '..'.
				result = title.subSequence(0, cnt - (stLength - viewLength)) + "..";		// 表示可能な幅までをsubSequenceで切り出す
			}
		}
		// Narrower titles, including an empty one, are returned as they are; a null title throws
		// at toCharArray.
		if (stLength < viewLength) {
			result = title;
		}

		return result;
	}

	/**
	 * 画面が縦向きか否か
	 *
	 * @return trueならば縦向き、falseならば横向き
	 */
	@Override
	public boolean isOrientationPortrait() {
		// Landscape and undefined orientations both give false.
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
			// Each branch asks its subclass hook first and applies the default only when the hook
			// returns false; clicks on any other view are ignored.
			if (v.equals(mHBackButton)) {
				if (!onWebBackButtonClick(v)) {
					if (mWebView.canGoBack()) mWebView.goBack();
				}
			}
			else if (v.equals(mHNextButton)) {
				if (!onWebForwardButtonClick(v)) {
					if (mWebView.canGoForward()) mWebView.goForward();
				}
			}
			else if (v.equals(mHReloadButton)) {
				if (!onWebReloadButtonClick(v)) {
					mWebView.reload();
				}
			}
			else if (v.equals(mFBackButoon)) {
				// The header back does nothing without history, but the footer back closes the
				// activity in that case.
				if (!onWebFBackButtonClick(v)) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						// 戻れるページがない場合は画面を閉じる
						finish();
					}
				}
			}
			else if (v.equals(mHCloseButton)) {
				// Close has no subclass hook: it always sets RESULT_OK with the boolean extra
				// DISPLAY_CLOSE_FLAG = true and then finishes.
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putBoolean("DISPLAY_CLOSE_FLAG", true);
				intent.putExtras(extras);
				setResult(Activity.RESULT_OK, intent);
				finish();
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
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// true from the hook cancels the WebView's own load of this URL; otherwise the default
			// decides.
			if (shouldWebViewOverrideUrlLoading(view, url)){
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		/**
		 * ページロード開始時処理
		 */
		@Override
		public void onPageStarted(WebView view,String url,Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			onWebViewPageStarted(view, url, favicon);
			// Shown after the subclass hook, labelled with Constants.MESSAGE_LOADING;
			// onPageFinished or onReceivedError hides it again.
			showProgress(Constants.MESSAGE_LOADING);
		}

		/**
		 * ページロード完了時処理
		 */
		@Override
		public void onPageFinished(WebView view,String url) {

			super.onPageFinished(view, url);
			// Hidden before the hook runs, so the overlay goes away even if the hook returns true.
			closeProgressLayout();

			/**
			 * 前画面に戻れるかチェック
			 */
			if (mWebView.canGoBack()) {
				// The 'on' image appears only when the WebView can go back, which is the condition
				// the header back button checks.
				mHBackButton.setImageResource(R.drawable.s03_browser_back_on);
			}
			else {
				mHBackButton.setImageResource(R.drawable.s03_browser_back_off);
			}

			// true from the hook leaves the header title untouched; false lets a non-empty page
			// title replace it.
			if(onWebViewPageFinished(view, url) == false) {

				String title = view.getTitle();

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
		public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
			// No frame check is made here; whatever this callback reports hides the overlay and
			// goes to the hook with its code, description and URL.
			super.onReceivedError(view, errorCode, description, failingUrl);
			closeProgressLayout();
			onWebViewReceivedError(view, errorCode, description, failingUrl);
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
	 * 戻るボタン(mFBackButoon)押下時イベント
	 *
	 * @param v
	 * @return true:処理済み, false:戻る(戻れない場合は画面を閉じる)
	 */
	protected abstract boolean onWebFBackButtonClick(View v);


	/**
	 * 再読み込みボタン押下時イベント
	 *
	 * @param v
	 * @return true:処理済み, false:再読み込みを行う
	 */
	protected abstract boolean onWebReloadButtonClick(View v);


	/**
	 * 次へボタン押下時イベント
	 *
	 * @param v
	 * @return true:処理済み, false:次のページへ進む
	 */
	protected abstract boolean onWebForwardButtonClick(View v);

	/**
	 * 前画面へ戻るボタン押下時イベント
	 *
	 * @param v
	 */
	protected abstract boolean onBackButtonClick(View v);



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
	 * Webサイト読み込みエラー時処理
	 *
	 * @param view
	 * @param errorCode
	 * @param description
	 * @param failingUrl
	 */
	protected abstract void onWebViewReceivedError(WebView view, int errorCode, String description,
			String failingUrl);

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
