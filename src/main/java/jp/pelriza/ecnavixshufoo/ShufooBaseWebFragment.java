/*
 * Hosts a page in the inherited webView and routes what it does back into the app. setupWebView
 * installs a WebViewClient that arms a timeout for each page and sends app-specific URLs through
 * the subclass hook, hookScheme and openURL, and a WebChromeClient that passes alerts and progress
 * to subclass hooks. Page scripts call JsRelay to hand over flyer lists, and callViewer later
 * searches those lists to open ViewerActivity through APIContents. Favorite changes go through
 * FavoriteDao and APIShop, and their callbacks push the change back into the page and the cookies.
 * setupWebView must run before any load, because the clients and the JavaScript bridge are
 * attached there.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import jp.pelriza.ecnavixshufoo.api.APIChirashiList;
import jp.pelriza.ecnavixshufoo.api.APIChirashiPostJSON;
import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.PushDeliveryTimeDao;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.entities.Content;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.helper.ShufooHomeChirashiJSON;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.ViewUtil;
import jp.pelriza.ecnavixshufoo.util.WebTransitionUtil;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;

import org.json.JSONException;

/**
 * This is a fragment capable of displaying an external Web page in a WebView.
 * <p>
 * There are three facilities provided by the Fragment.
 * <li>Content Loading and Display
 * <li>Screen Transitions by WebView messages
 * <li>Viewing Chirashi Contents by {@link ViewerActivity}.
 */
public abstract class ShufooBaseWebFragment extends ShufooBaseWebFragmentCore
		implements FavoriteDao.FavoriteListener, APIShop.APIShopHolder {
	
	/**
	 * Loaded by trySyncServerFavList when the server delivery-time update reports an error.
	 */
	public static final String RESYNC_HTML = "file:///android_asset/resync.html";
	protected static final String ERROR_HTML = "file:///android_asset/default.html";
	protected static final String JS_TRACK = "javascript:site_catalyst_track();";

	private static final String TAG = "ShufooBaseWebFragment";

	/**
	 * Matched as substrings anywhere in a clicked URL; matching links load in this WebView instead
	 * of going through the scheme and browser routing below.
	 */
	private static final String SCHEME_LINE = "line.me";
	private static final String SCHEME_TWITTER = "twitter.com";
	
	protected String failedUrl;
	/**
	 * True while a page load is pending; timeoutTimerCancel clears it on finish or error, so a
	 * timer task that is already queued does nothing.
	 */
	protected boolean timeout;
	/**
	 * One timer per page start; each new start cancels the previous one.
	 */
	private Timer timer;
	protected String mPageName;
	/**
	 * Target of the last infeed scheme after buildInfeedUrl has repaired it.
	 */
	private String mInfeedUrl;
	protected ArrayList<String> mFavShops;
	private AlertDialog mAlertDialog;
	/**
	 * mChirashiList and mContentList are set from JsRelay; each handoff fills one of them and
	 * nulls the other, which decides which branch callViewer and saveFavorite search.
	 */
	private ArrayList<Chirashi> mChirashiList;
	private ArrayList<Content> mContentList;
	private ArrayList<Content> mFavContentList;
	/**
	 * The list callViewer searched last (favorites or regular); the APIContents callback reads it
	 * to build the viewer's scrollable list.
	 */
	private ArrayList<Content> mTempContentList;
	// members for initialize.
	private final ShufooBaseWebFragment self = this;
	public boolean mFragmentFirstLoading = false;
	
	protected String mLastSearchHistory;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		super.onAttach(context, 0);
	}

	/**
	 * Cancel Timer.
	 */
	protected void timeoutTimerCancel() {
		// Clearing the flag first means a timer task already posted to the UI thread sees false
		// and leaves the page alone.
		timeout = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Reset to 0 and then set to 1 within shouldOverrideUrlLoading once the checks above it have
	 * passed; the viewer callback adds the chance-target extra only when it is 1.
	 */
	protected int mPointChanceCd = 0;


	/**
	 * Create and setup the WebView.
	 *
	 * <ul>
	 *
	 * <li>Enable JavaScript
	 *
	 * <li>Accept cookie
	 *
	 */
	protected final void setupWebView(View v, final int webViewId) {
		// Create WebView and set it to the on-display hierarchy.
		FrameLayout webViewContainer = (FrameLayout) v
				.findViewById(webViewId);
		// The container must be a FrameLayout or the cast fails; the WebView fills it.
		webViewContainer.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		WebSettings settings = webView.getSettings();
		// JavaScript is needed by the JsRelay bridge and by every javascript: URL this class loads
		// for favorites and scroll restore.
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		settings.setGeolocationEnabled(true);
		settings.setDomStorageEnabled(true);

		// for cookie
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		// for admob
		MobileAds.registerWebView(webView);

		// allow target="_blank" / window.open to create new windows
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// With multiple windows supported, target="_blank" and window.open reach onCreateWindow
		// below instead of replacing the current page.
		settings.setSupportMultipleWindows(true);

		// Passing true also removes disk cache files, so each setup starts without cached
		// resources.
		webView.clearCache(true);
		// Page scripts see the bridge as window.android; its methods are called on a WebView
		// background thread, not the UI thread.
		webView.addJavascriptInterface(new JsRelay(), "android");

		// The argument is a percentage, so pages start at 10% zoom.
		webView.setInitialScale(10);

		webView.setWebViewClient(new WebViewClient() {

			// URL of the page now loading; timeouts and errors for any other URL are ignored by
			// comparison with it, and navigation handling parses it.
			private String callingUrl;

			@Override
			public void onPageStarted(android.webkit.WebView view, String url,
					android.graphics.Bitmap favicon) {
				if (Constants.isDebug)
					Log.d(TAG, "onPageStarted :" + url);

				callingUrl = url;

				// Web Viewが30秒たっても読み込みできない場合
				// ・回線がきていないと、ローディング状態にとどまってしまうので、その場合の対応
				timeout = true;
				// Replacing the timer on each start means only the most recent load can time out.
				if (timer != null) timer.cancel();
				timer = new Timer();
				// After Constants.SITE_TIMEOUT the task moves to the UI thread and shows the error
				// page only if the load is still pending and no newer page has started, e.g. A
				// starts, B starts, and A's stale task finds callingUrl is B.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							Activity activity = getActivity();
							if (activity == null || activity.isFinishing()) return;

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (timeout && url.equals(callingUrl) == true) {
										// 通信エラーのサイトを表示
										webView.stopLoading();
										failedUrl = url;
										webView.loadUrl(ERROR_HTML);
									}
									timer.cancel();
									timer = null;
								}
							});
						} catch( NullPointerException e ){
							e.printStackTrace();
							return;
						}
					}
				}, Constants.SITE_TIMEOUT);

				// The subclass hook runs after the timeout is armed and before the cookie read.
				willPageStarted(view, url, favicon);
				super.onPageStarted(view, url, favicon);

				CookieHelper.getCookies();
			};

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				if (Constants.isDebug)
					Log.d("url", "onPageFinished :" + url);

				AnalyticsWebInterface.sendWebViewLoadedLogEvent(getActivity(), url);

				// A finished load stops the pending timeout, so the error page is not forced
				// afterwards.
				timeoutTimerCancel();
				
				// record a search history
				CookieHelper.storeSearchHistory(getActivity());
				willPageFinished(view, url);
				// Subclass extension point, called after willPageFinished.
				ShufooBaseWebFragment.this.onPageFinished(view);
				
				// make in-page anchor links on addresslist pages scroll instead of navigating
				if( url.contains("/addresslist/") ){
					// Uses the page's jQuery to make "#" anchor clicks scroll to the target's
					// offset instead of navigating; pages without $ ignore it with a script error.
					webView.loadUrl("javascript:$('a').click(function(e){var url = $(this).attr('href');if(url.indexOf('#') > -1){e.preventDefault();$(window).scrollTop($(url).offset().top);return false;}});");
				}
				super.onPageFinished(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(
					WebView view, WebResourceRequest request) {
				// 	Notify the host application that a request to
				// 	automatically load the specified url has been intercepted
				//  by the webview.
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				String url = String.valueOf(request.getUrl());

				// ユーザの操作で呼び出されたURLを取得
				if (Constants.isDebug)
					Log.d(TAG, "shouldOverrideUrlLoading :" + url);

				// webView touch disable
				ViewUtil.setViewTouchEnable(view, false);

				// webView touch enable
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable(){
					@Override
					public void run(){
						ViewUtil.setViewTouchEnable(view, true);
					}}, 1500);

				// return if required login
				if (url.startsWith("ecnavixshufooapp://login")) {
					Intent intent = new Intent(getActivity(), PELRIZALoginWebActivity.class);
					intent.putExtra("Activity", Constants.ACTIVITY_MYPAGE);
					startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
					return true;
				}

				// A null parse lets the WebView load the URL itself.
				ArrayList<String> schemeList = WebTransitionUtil.parseScheme(url);
				if (schemeList == null) {
					// ここでfalseを返すと、ページトランジションが発生
					return false;
				}

				// APP指定のスキームの場合
				if (shouldOverrideUrl(view, url, schemeList) == true) {
					return true;
				}

				if (url.equals("reload://") == true) {
					// 失敗したWEB PAGE のLOAD
					webView.loadUrl(failedUrl);
					return true;
				}
				
				if( url.contains(SCHEME_LINE) || url.contains(SCHEME_TWITTER) ){
					// 無条件でエラー画面に遷移しないように
					webView.loadUrl(url);
					return true;
				}

				// スキーム解析
				mPointChanceCd = 0;
				// The current page URL is parsed the same way; reading indices 3 and 4 needs a
				// list of at least five entries.
				ArrayList<String> callingSchemeList = WebTransitionUtil.parseScheme(callingUrl);
				String tFlgSub = callingSchemeList.get(3);
				String tFlgSubCc = callingSchemeList.get(4);
				mPointChanceCd = 1;

				// アプリ内スキームの処理
				if (hookScheme(schemeList)) {
					// 外側でハンドリングするので、遷移しない
					return true;
				}

				// App-prefixed URLs that hookScheme did not take are dropped rather than loaded.
				if( url.startsWith("native:") || url.startsWith("ecnavixshufoo")){
					return true;
				}
				
				// openURL returns false only when opening in the browser throws; the default
				// handling then applies.
				if (openURL(url)) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
		            WebResourceError error){
				String failingUrl = request.getUrl().toString();
				
				Log.w(TAG, "onReceivedError:" + error.getErrorCode() + " description:" + error.getDescription() + " failingUrl:" + failingUrl);

				// Errors for sub-resources or an older page leave the shown page alone.
				if (!failingUrl.equals(callingUrl)) {
					// 読み込み中のページ以外のエラーは無視
					return;
				}
				
				// 通信エラーのサイトを表示
				failedUrl = failingUrl;
				webView.loadUrl(ERROR_HTML);
				// The timer is cancelled after the error page is requested, so the timeout cannot
				// trigger a second error load.
				timeoutTimerCancel();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// The default hook does nothing; subclasses override it, e.g. to show progress.
				onShufooBaseProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Logger.debug("onReceivedTitle :" + title);

				willReceivedTitle(view, title);
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Logger.debug("onJsAlert :" + message + url);
				// True means the subclass handled the alert and must confirm or cancel the
				// JsResult; false lets the WebView show its default dialog.
				if (willJsAlert(view, url, message, result)) {
					return true;
				}
				return false;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Every origin's geolocation request is granted at once; retain is false, so the
				// grant is not stored.
				callback.invoke(origin, true, false);
			}

			/**
			 * target="_blank" などで新規ウィンドウが作られる場合、
			 * そのウィンドウでの遷移をhookScheme/openURLで処理する。
			 */
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {

				// This WebView is never added to the layout; its client routes each navigation
				// through hookScheme and then openURL, so the new window's link is handled by the
				// app.
				WebView webViewTarget = new WebView(view.getContext());
				webViewTarget.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
						String url = String.valueOf(request.getUrl());
						ArrayList<String> scheme = WebTransitionUtil.parseScheme(url);
						if (hookScheme(scheme)) {
							return true;
						}
						return openURL(url);
					}
				});
				// The new window receives its WebView through the transport in msg.obj, and
				// sending the message completes the creation.
				WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) msg.obj;
				webViewTransport.setWebView(webViewTarget);
				msg.sendToTarget();
				return true;
			}

		});
	}

	private String buildInfeedUrl(String url) {
		String webUrl = url.replaceFirst("ecnavixshufooinfeed://", "");
		// 問題回避
		if (webUrl.startsWith("http//")) {
			webUrl = webUrl.replaceFirst("http//", "http://");
		} else if (webUrl.startsWith("https//")) {
			webUrl = webUrl.replaceFirst("https//", "https://");
		}
		return webUrl;
	}

	/**
	 * スキームに対する共通処理
	 *
	 * @param scheme
	 * @return ※true：他の処理を行わず、現在のWebViewにとどまる
	 */
	protected final boolean hookScheme(ArrayList<String> scheme) {
		// From use below: 0 is the full URL, 1 the main scheme, 2 its parameter (a shop id for
		// shop schemes), 3 the sub part (a content id for flyers), 4 the sub parameter such as
		// "page=mytop".
		String orgScheme = scheme.get(0);
		String mainScheme = scheme.get(1);
		String schemeMainCc = scheme.get(2);
		String schemeSub = scheme.get(3);
		String schemeSubCc = scheme.get(4);

		// Flyer schemes pass index 3 as the content id and index 2 as the shop id.
		if (mainScheme.equals("ecnavixshufoochirashiinfo")) {
			callViewer(scheme.get(3), scheme.get(2));
			return true;

		} else if (mainScheme.equals("ecnavixshufooshopfav") ||
				mainScheme.equals("shufooshopadd")) {
			addFavorite(scheme.get(2));
			return true;

		} else if (mainScheme.equals("ecnavixshufooshopfavdel")) {
			deleteFavorite(scheme.get(2));
			return true;

		} else if (mainScheme.equals("ecnavixshufooshopinfo")) {
			final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			String name = ShopInfoWebFragment.class.getName();

			// shopinfo on top
			if (AndroidUtil.getBackStackEntryTopName(fragmentManager).equals(name) == true) {
				return true;
			} else if (AndroidUtil.checkBackStackEntry(fragmentManager, name) == true) {
				// shopinfo back stack
				fragmentManager.popBackStack();
			} else {
				String shopid = scheme.get(2);
				boolean isFromCategorySearch = getActivity().getIntent().getBooleanExtra("key_category_search_", false);

				((BaseFragmentActivity)getActivity()).callShopInfoFragment(shopid);
			}
			return true;

		} else if (scheme.get(4).equals("page=setfavmanage") ){
			((BaseFragmentActivity)getActivity()).goEditFav();
			return true;

		} else if (mainScheme.equals("native") && schemeMainCc.equals("urlopen")) {
			// Cuts the full URL at the first occurrence of the sub part and opens the rest; if
			// openURL fails, hookScheme returns false.
			String tUrl = orgScheme.substring(orgScheme.indexOf(schemeSub));
			if (openURL(tUrl)) {
				return true;
			}
		} else if (mainScheme.equals("ecnavixshufooinfeed")) {
			// The repaired target opens in ExternalSiteWebViewActivity; the scheme counts as
			// handled even when the target is empty.
			mInfeedUrl = buildInfeedUrl(orgScheme);
			if (!TextUtils.isEmpty(mInfeedUrl)) {
				Intent intent = new Intent(getActivity(), ExternalSiteWebViewActivity.class);
				intent.putExtra("web_url", mInfeedUrl);
				startActivity(intent);
			}
			return true;
		} else if (("ecnavixshufoo".equals(mainScheme) && "launch".equals(schemeMainCc)) || mainScheme.equals("ecnavixshufootop")) {
			if (mainScheme.equals("ecnavixshufootop")) {
				startActivity(new Intent(getActivity(), LaunchActivity.class));
				getActivity().finish();
				return true;

			} else if( schemeSubCc.equals("page=appguide") ){
				Intent intent = new Intent(getActivity(), FirstTourActivity.class);
				startActivityForResult(intent, Constants.REQUEST_SCHEME);
				return true;

			} else if ( schemeSubCc.equals("page=myareaguide")){
				// 位置情報ガイド
				Intent intent = new Intent(getActivity(), MyAreaTourActivity.class);
				startActivityForResult(intent, Constants.REQUEST_SCHEME);
				return true;

			} else if ( schemeSubCc.equals("page=ecnavixshufoomyarea://")){
				Intent intent = new Intent(getActivity(), MyAreaActivity.class);
				startActivityForResult(intent, Constants.REQUEST_SCHEME);
				return true;

			} if( schemeSubCc.equals("page=mytop") ){
				((BaseFragmentActivity)getActivity()).goMyPageTab();
				return true;

			} else if (schemeSubCc.equals("page=postmyarea")) {
				((BaseFragmentActivity)getActivity()).goChirashiTab(schemeSubCc.replace("page=", ""), true);
			}
			if (schemeSubCc.equals("page=postlocation")) {
				((BaseFragmentActivity)getActivity()).goChirashiTab(schemeSubCc.replace("page=", ""));
			}
			if (schemeSubCc.equals("page=postrecent")) {
				((BaseFragmentActivity)getActivity()).goChirashiTab(schemeSubCc.replace("page=", ""));
			}
			if (schemeSubCc.equals("page=postsearchtop")) {
				((BaseFragmentActivity)getActivity()).goChirashiTab(schemeSubCc.replace("page=", ""));
			}
			if (schemeSubCc.equals("page=searchshop")) {
				((BaseFragmentActivity)getActivity()).goChirashiTab(schemeSubCc.replace("page=", ""));
			}
			if (schemeSubCc.equals("page=searcharea")) {
				((BaseFragmentActivity)getActivity()).goChirashiTab(schemeSubCc.replace("page=", ""));
			}
			if (schemeSubCc.equals("page=minitop")) {
				((BaseFragmentActivity)getActivity()).goNewShopTab();
			}
			if (schemeSubCc.equals("page=favtop")) {
				((BaseFragmentActivity)getActivity()).goFavoriteTab();
			}
			if (schemeSubCc.equals("page=othertop") ||
					schemeSubCc.equals("page=othersetting") ||
					schemeSubCc.equals("page=setmyarea") ||
					schemeSubCc.equals("page=setfavmanage") ||
					schemeSubCc.equals("page=settoday") ||
					schemeSubCc.equals("page=settomorrow") ||
					schemeSubCc.equals("page=setmini") ||
					schemeSubCc.equals("page=setfavinfo") ||
					schemeSubCc.equals("page=setfavinfo") ||
					schemeSubCc.equals("page=dm") ||
					schemeSubCc.equals("page=setallinfo") ||
					schemeSubCc.equals("page=otherabout") ||
					schemeSubCc.equals("page=otherusage") ||
					schemeSubCc.equals("page=otheragree") ||
					schemeSubCc.equals("page=othercontact") ) {
				((BaseFragmentActivity)getActivity()).goEtc(schemeSubCc.replace("page=", ""));
			}
		}
		// False means not consumed, so the caller keeps routing the URL.
		return false;
	}

	private FreeWebDialogPointChanceActivity mDialog;
	
	private final boolean openURL(String url) {
		// ダイアログ設定
		if (url.contains("/aboutChance_android.html")) {
			mDialog = new FreeWebDialogPointChanceActivity(getActivity(), url);
			mDialog.show();
			return true;
		}

		String tmpUrl = url;
		boolean isShufooHost;
		try {
			// The host must end with the site suffix; if the URL cannot be parsed, tmpUrl still
			// holds the whole string and the suffix is searched anywhere in it.
			URL firstLoadingUrl = new URL(url);
			tmpUrl = firstLoadingUrl.getHost();
			isShufooHost = tmpUrl != null && tmpUrl.endsWith(".shufoo.net");
		} catch (MalformedURLException me) {
			// HOSTアドレスが取得できない場合は、URLの文字列から判定する
			isShufooHost = tmpUrl.indexOf(".shufoo.net") != -1;
		}

		if (isShufooHost) {
			// The current load stops before the site URL opens in the host's modal fragment.
			webView.stopLoading();
			callModalFragment(url, null, true, "innerweb");
			return true;

		} else {
			// それ以外はブラウザで開く
			try {
				// Other hosts go to the host activity's openBrowser; an exception there makes
				// openURL return false.
				openBrowser(url);
				return true;

			} catch (Exception e) {
				// Nop.
			}
		}
		return false;
	}

	/**
	 * URLを、現在操作中のWebViewではなく外部（ブラウザ）で開く。
	 * Open the Intent in an external application like such as a browser
	 * or other application displays HTML.
	 *
	 * @param url
	 *            The URL to open.
	 */
	protected final void openBrowser(String url) {
		((CallingModalActivity)getActivity()).openBrowser(url);
	}

	/**
	 * Wrapper method to call callViewer(String, String, boolean)
	 *
	 * @param contentId
	 * @param shopId
	 */
	protected void callViewer(String contentId, String shopId) {
		// Searches the regular content list, not the favorites list.
		callViewer(contentId, shopId, false);
	}

	/**
	 * チラシコンテンツを閲覧するビューアーを表示する。
	 * <p/>
	 * チラシリストを配列にして後続するActivityに渡すと、
	 * ビューアーでリストが表示されたとき前後のチラシにスクロールできる。
	 *
	 * @param contentId
	 *            コンテンツID
	 * @param shopId
	 *            ショップID
	 */
	protected void callViewer(String contentId, String shopId, final boolean isFav) {
		// ビューアに渡すための同じショップにある同じチラシのリスト
		Chirashi selectedChirashi = null;
		int idx = 0;

		// Stored in a field because the APIContents callback later rebuilds the viewer list from
		// the same list.
		mTempContentList = isFav == true ? mFavContentList : mContentList;

		if (mTempContentList != null) {
			Content selectedContent = null;
			// First a content with the id, then a shop inside it with the shop id; the match
			// becomes the content's current shop, and its list index is passed to
			// convertContentToChirashi.
			for (Content content : mTempContentList) {
				if (!content.getContentId().equals(contentId)) continue;

				for (Content.ContentShop contentShop : content.getShopList()) {
					if (!contentShop.getId().equals(shopId)) continue;
					selectedContent = content;
					idx = mTempContentList.indexOf(selectedContent);
					selectedContent.setCurrentShop(contentShop);
					break;
				}
				if (selectedContent != null) break;
			}

			if (selectedContent == null) {
				Common.showError(getActivity(), getString(R.string.error_data), false);
				return;
			}
			selectedChirashi = Common.convertContentToChirashi(selectedContent, idx);

		} else {
			// Before the page has handed over a list, no flyer is found.
			for (Chirashi chirashi : mChirashiList != null ? mChirashiList : new ArrayList<Chirashi>(0)) {
				if (!chirashi.contentId_.equals(contentId)
						|| !chirashi.shopId_.equals(shopId)) continue;
				selectedChirashi = chirashi;
				break;
			}

			if (selectedChirashi == null) {
				Common.showError(getActivity(), getString(R.string.error_data), false);
				return;
			}
		}
		try {
			this.callViewer(selectedChirashi);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, "invalid chirashi data:" + contentId + ", "+ shopId);
		}
	}

	/**
	 * Loads the contents of the specified {@link Chirashi} and shows them in
	 * {@link ViewerActivity}.
	 *
	 * @param chirashi
	 */
	protected final void callViewer(Chirashi chirashi) throws MalformedURLException {
		// APIContents loads the flyer's contents in the background and reports through the holder
		// callbacks below.
		new APIContents( new ChirashiViewHolder() {
			@Override
			public void onChirashiTimeOver(){
				final AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.message_invalid))
						.setPositiveButton(getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Noop.
							};
						}).create();
				dialog.show();
				DialogLogic.addReference(dialog);
			}

			@Override
			public void contentsDidLoad(Object contents, Exception e, Object bindData) {

				FragmentActivity activity = getActivity();
				// The result is dropped if the fragment is no longer attached.
				if (activity == null) return;

				if (e != null) {
					// The retry dialog runs the same load again; a MalformedURLException on retry
					// is ignored.
					Common.showRetry(activity, false,  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								callViewer(chirashi);
							} catch (MalformedURLException e) {}
						}
					});
					return;
				}

				// viewer to viewer ( reload steps! )
				if( ( activity instanceof ViewerActivity ) && (callViewerOnViewer( (APIContents)contents) == true) ){
					return;
				}

				// init list for transration
				ArrayList<Chirashi> chirashiList = null;
				try {
					// The viewer list comes from the searched content list, else the flat chirashi
					// list; a conversion failure leaves it null.
					chirashiList = mTempContentList != null ? Common.convertContentToChirashiList(mTempContentList) : mChirashiList;
				} catch (Exception e2) {
					// Nop.
				}

				Intent i = new Intent(activity, ViewerActivity.class);
				i.putExtra("APIContents", (APIContents) contents);
				i.putExtra("chirashiList", chirashiList);
				i.putExtra("listloopflg", true);

				if (AndroidUtil.checkBackStackEntry(activity.getSupportFragmentManager(), ShopInfoWebFragment.class.getName()) == true) {
					i.putExtra("key_from_shopinfo_", true);
				}

				if (1 == mPointChanceCd) {
					i.putExtra("key_t_chance_target_", 1);
				}
				// The result returns to onActivityResult under REQUEST_CODE_VIEWER.
				startActivityForResult(i, Constants.REQUEST_CODE_VIEWER);
			}
		}, chirashi).start();
	}

	/**
	 * Override and handle the viewer(ViewerActivity) to viewer(ViewerActivity)
	 * like reloading, showing exception dialog and so forth.
	 * <p>
	 * The default implementation returns false as not to handle it.
	 *
	 * @param contents
	 *            contents data
	 * @return
	 */
	protected boolean callViewerOnViewer(APIContents contents) {
		// Override in subclasses.
		return false;
	}

	/**
	 * Reflects the favorites added or removed in the viewer to the web page,
	 * restores the list position and pops back to the root if requested.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The viewer returns sets of added and deleted shop ids; each id is placed unquoted into a
		// page function call, and a missing set throws NullPointerException, which ends this block
		// silently.
		if (requestCode == Constants.REQUEST_CODE_VIEWER) {
			if (data == null) return;

			// 削除したお気に入り情報を取得
			try {
				LinkedHashSet<String> deletedFavorites = (LinkedHashSet<String>) data
						.getSerializableExtra("deleted_favs_");
				LinkedHashSet<String> addedFavorites = (LinkedHashSet<String>) data
						.getSerializableExtra("added_favs_");

				// 新規追加したお気に入り情報
				Iterator<String> iter = addedFavorites.iterator();
				while (iter.hasNext()) {
					String item = iter.next();
					webView.loadUrl(String.format("javascript:shufooshopfavadd(%s)", item));
				}

				// 削除したお気に入り情報
				iter = deletedFavorites.iterator();
				while (iter.hasNext()) {
					String item = iter.next();
					// shufooshopfavdel{id}
					webView.loadUrl(String.format("javascript:shufooshopfavdel(%s)", item));
				}

				// 表示していたリスト位置に戻す
				String id = data.getStringExtra("showed_id_");
				if (!TextUtils.isEmpty(id)) {
					webView.loadUrl(String.format("javascript:return_scroll_position(%s)", id));
				}
			} catch (NullPointerException e) {
				//Nop.
			}

			// startActivityForResult()で渡された引数を取得する
			try {
				// poptoroot pops everything back to and including the first back-stack entry; with
				// an empty stack the lookup throws and is ignored.
				boolean popToRoot = data.getBooleanExtra("poptoroot", false);
				if (popToRoot) {
					FragmentManager manager = getActivity().getSupportFragmentManager();
					FragmentManager.BackStackEntry root = manager.getBackStackEntryAt(0);
					manager.popBackStack(root.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			} catch (Exception e) {
				// Nop.
			}
		}
	}

	/**
	 *「お気に入り」に追加する。
	 *
	 * @param shopId
	 */
	private final void addFavorite(final String shopId) {
		// null catch.
		if (TextUtils.isEmpty(shopId)) return;

		// Shop Favorite Main Feature
		if (FavoriteDao.canInsert(shopId) == true) {
			// The check rejects once 100 favorites are stored, e.g. count() of 100 shows the limit
			// dialog; at 99 the insert goes ahead.
			if (99 < FavoriteDao.count()) {
				final AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setMessage("登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください")
						.setPositiveButton("閉じる", null)
						.create();
				dialog.show();
				return;
			}
			saveFavorite(shopId);
		}
	}

	/**
	 * 「お気に入り」から削除する。
	 *
	 * @param shopId
	 */
	private final void deleteFavorite(String shopId) {
		// null catch.
		if (TextUtils.isEmpty(shopId)) return;

		try {
			// The DAO reports back through endFavorite with adding false.
			new FavoriteDao(this, mPageName, false, shopId).delete(getActivity(), shopId);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * お気に入りに追加する。表示中のリストから店舗情報が得られない場合は、
	 * API(shop)で店舗情報を取得する。
	 *
	 * @param shopId_
	 */
	private final void saveFavorite(String shopId_) {
		if(Constants.isDebug){
			Log.d("saveFavorite", "content:"+mContentList + "favContent:"+mFavContentList+" chirashi:"+mChirashiList);
		}
		// Shop details are taken from the shown lists in order (contents, favorite contents, flat
		// flyers) without a network call; each match builds an APIShop and calls endAPIShop
		// directly.
		if( doEndApiShop(shopId_, mContentList) ){
			return;
		} else if( doEndApiShop(shopId_, mFavContentList) ){
			return;
		} else if( mChirashiList != null && mChirashiList.size()!=0 ){
			for (Chirashi c : mChirashiList) {
				if (c.shopId_.equals(shopId_)) {
					APIShop api = new APIShop(null,null,shopId_,0);
					api.shopId_ = shopId_;
					api.shopName_ = c.shopName_;
					api.categoryId_ = c.categoryId_;
					endAPIShop(api, null);
					return;
				}
			}
		}

		// リストに店舗が無い場合はAPIで店舗情報を取得する
		APIShop apiShop = new APIShop(getActivity(),this, shopId_, Constants.SEARCH_TYPE_SHOPINFO_FAVORITE);
		try {
			apiShop.start();
		} catch (MalformedURLException e) {
			//Nop.
		}
	}

	/**
	 * Returns true once the first matching shop in any content has been passed to endAPIShop; null
	 * or empty lists return false.
	 */
	private boolean doEndApiShop(String shopId_, ArrayList<Content> content) {
		if( content != null && content.size()!=0 ){
			for (Content content_sub : content) {
				for (Content.ContentShop c : content_sub.getShopList()) {
					if (c.getId().equals(shopId_)) {
						APIShop api = new APIShop(null,null,shopId_,0);
						api.shopId_ = shopId_;
						api.shopName_ = c.getName();
						api.categoryId_ = c.getCategoryId();
						endAPIShop(api, null);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void endAPIShop(APIShop result, Exception e) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) return;

		// At most one retry dialog is shown at a time; retry calls saveFavorite again with the
		// searched shop id.
		if (e != null) {
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				return;
			}

			mAlertDialog = Common.showRetry(getActivity(),
					getString(R.string.error_data), false,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveFavorite(result.searchShopId_);
				}}, null);
			return;

		} else {
			// The insert reports back through endFavorite with adding true.
			FavoriteDao dao = new FavoriteDao(this, mPageName, true, result.shopId_);
			dao.shopId_ = result.shopId_;
			dao.shopName_ = result.shopName_;
			dao.categoryId_ = result.categoryId_;
			dao.address_ = result.address_;

			dao.insert(getActivity());
		}
	}

	@Override
	public void endFavorite(Exception e, boolean adding, final String tagetShopId) {
		// On a failed add or delete neither the cookie nor the page is updated.
		if (e != null) return;

		// お気に入り店舗をクッキーに反映
		CookieHelper.setFavoriteShop(FavoriteDao.getFavoriteShopIDs());

		String functionName;
		if (adding == true) {
			functionName = "javascript:shufooshopfavadd(%s);";
			addFavoriteEnded();
		} else {
			functionName = "javascript:shufooshopfavdel(%s);";
			deleteFavoriteEnded();
		}
		webView.loadUrl(String.format(functionName, tagetShopId));
	}

	/**
	 *「お気に入り」追加時のイベント
	 */
	protected void addFavoriteEnded() {
		//Custom implementation in subclasses.
	}

	/**
	 *「お気に入り」削除時のイベント
	 */
	protected void deleteFavoriteEnded() {
		//Custom implementation in subclasses.
	}

	/**
	 *「お気に入り」アップロード時のイベント
	 */
	protected void trySyncServerFavListEnded() {
		//Custom implementation in subclasses.
	}

	/**
	 *「お気に入り」ダウンロード時のイベント
	 */
	protected void getServerFavoriteListEnded() {
		//Custom implementation in subclasses.
	}

	/**
	 * バックボタンの表示
	 */
	protected void showBackButton() {
		if (Constants.isDebug)
			Log.d(TAG, "showBackButton ");
	}

	/**
	 * Opens the URL in a modal fragment of the hosting
	 * {@link CallingModalActivity}.
	 *
	 * @param url
	 */
	protected final void callModalFragment(String url, String title,
			boolean isFullScreen, String gaTitle) {
		((CallingModalActivity)getActivity()).callModalFragment(url, title, isFullScreen, gaTitle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The keyboard is hidden on both resume and pause.
		hideKeyboard();

		MyMessagingService.clearAllNotification();

	}

	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();
	}

	public void stopLoading() {
		webView.stopLoading();
	}

	@Override
	public void onDestroyView() {
		try {
			// The clients are detached, so page callbacks no longer reach this fragment once its
			// view is gone; exceptions here are ignored.
			webView.stopLoading();
			// 参照解除
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
		} catch (Exception e) {
			// Nop.
		}
		super.onDestroyView();
	}

	protected void onPageFinished(WebView view) {
		// Extension point.
	}
	
	// Subclass implementation, webView
	abstract boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> scheme);

	/**
	 * Called from onPageStarted after the timeout timer is armed.
	 */
	abstract void willPageStarted(WebView view, String url, Bitmap favicon);

	/**
	 * Called after the timeout is cancelled and the search history is stored, before
	 * onPageFinished(WebView).
	 */
	abstract void willPageFinished(WebView view, String url);

	/**
	 * Return true only when the alert was handled and its JsResult completed.
	 */
	abstract boolean willJsAlert(WebView view, String url, String message, JsResult result);

	abstract void willReceivedTitle(WebView view, String title);

	// Subclass implementation, webView progress
	protected void onShufooBaseProgressChanged(WebView view, int newProgress) {
		// Nop.
	}
	
	// IPC communication from JavaScript in WebView to this VM.
	protected class JsRelay {

		/**
		 * WEB画面表示情報
		 *
		 * @param responseBody
		 *		チラシ一覧のJSON
		 */
		@JavascriptInterface
		public void finishjsongetapihome(final String responseBody) {
			// Fills both content lists from the home JSON and clears the flat list; a JSON error
			// keeps the previous lists.
			if (Constants.isDebug) {
				Log.d(TAG, responseBody);
			}
			try {
				ShufooHomeChirashiJSON json = new ShufooHomeChirashiJSON();
				json.jsonToArray(responseBody);
				mContentList = json.getChirashiList();
				mFavContentList = json.getFavChirashiList();
				mChirashiList = null;
			} catch (JSONException e) {
				Logger.error(e);
			}
		}

		/**
		 * WEB画面表示情報
		 *
		 * @param responseBody
		 *		チラシ一覧のJSON、または店舗情報のXML
		 */
		@JavascriptInterface
		public void finishjsongetapi(final String responseBody) {
			if (Constants.isDebug) {
				Log.d(TAG, responseBody);
			}

			// Tried in order: content JSON, flat flyer JSON, then shop XML; the first that parses
			// sets its list and nulls the other, and the favorites list is left as is.
			try {
				//チラシリスト(コンテンツ)
				APIChirashiPostJSON json = new APIChirashiPostJSON(null);
				mContentList = json.jsonToArray(responseBody);
				mChirashiList = null;
			} catch (JSONException e) {
				//チラシリスト
				try {
					APIChirashiList json = new APIChirashiList();
					mChirashiList = json.parseJSON(responseBody);
					mContentList = null;
				} catch (JSONException je) {
					//APIShopリスト
					try {
						APIShop xml = new APIShop(getActivity(),self,null,0);
						mChirashiList = xml.parseXML(responseBody);
						mContentList = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * WEB画面のバックボタン表示
		 *
		 * @param useFlg
		 *		"value" の場合にバックボタンを表示する
		 */
		@JavascriptInterface
		public void setBackButton(final String useFlg) {
			// Only the literal "value" shows the button; it is posted to the main looper because
			// bridge calls arrive on a background thread.
			if (useFlg.equals("value")) {
				Activity activity = getActivity();
				if (activity == null) return;

				new Handler(activity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showBackButton();
					}}
				);
			}
		}
	}

	protected final void trySyncServerFavList() {
		// 未登録の場合はなどはnull
		if (TextUtils.isEmpty(MyMessagingService.regId_)) return;

		// On success the subclass hook runs; on error the page switches to the resync asset.
		new PushDeliveryTimeDao(){
			@Override
			protected void endRead(final Exception e) {
				if (e == null) {
					trySyncServerFavListEnded();
				} else {
					webView.loadUrl(RESYNC_HTML);
				}
			}
		}.updateServerDeliveryTime(getActivity());
	}
	
	/**
	 * Subclasses decide when the tracking script and their default page load.
	 */
	protected abstract void loadJSTrack();
	protected abstract void loadDefaultURL();
	
	protected final void hideKeyboard() {
		Activity activity = getActivity();
		
		// With no focused view, the window's soft input mode is set to always hidden; otherwise
		// the keyboard is hidden from the focused view's window token.
		if (activity.getCurrentFocus() == null) {
			// soft input方向のみ
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
					0);
		}
	}

}
