/*
 * Shows a page in a WebView whose URL and title come from the host activity's intent, with a close
 * button and an optional back button that follows WebView history. When a fragment tagged EditFav
 * exists, loading can first fetch a shop through APIShop and add it to favorites with FavoriteDao,
 * then load the page. Link taps go through shouldOverrideUrl: flyer links open the viewer through
 * callViewer, and shop links open or return to the shop-info fragment. Other http(s) links go to
 * openURL, which keeps shufoo.net and pelriza.jp pages in the WebView and sends the rest to a
 * browser. Loads of pelriza.jp carry an extended user agent and extra headers.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * URLを指定して表示するWebViewのFragment
 *
 */
public class ModalWebFragment extends ShufooBaseWebFragment
									implements View.OnClickListener {

	private View mView;
	/**
	 * True when the intent gave no title, so willReceivedTitle takes the title from the page.
	 */
	private boolean mTitleFromHtml;
	/**
	 * Read from the intent; while false, checkBackState never shows the back button.
	 */
	private boolean mBackBtnVisible;
	private boolean mAvoidCatalyst;
	private APIShop mApiShop;
	/**
	 * Decided once in onCreateView and fixes how loadDefaultURL, the close button and the
	 * setfavinfo link behave.
	 */
	private boolean mIsEditFav;

	private static final String TAG = "ModalWebFragment";
	public static final String EDIT_FAV_NAME = "EditFav";
	public static final String FACEBOOK_COM = ".facebook.com";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.layout_header_type_d, container, false);

		FragmentActivity activity = getActivity();
		mAvoidCatalyst = activity.getIntent().getBooleanExtra("dont_send_catalyst_", false);
		setupWebView(mView, R.id.typeDWebViewFrame);
		setupHeader(mView);
		FragmentManager fManager = activity.getSupportFragmentManager();
		mIsEditFav = fManager.findFragmentByTag(EDIT_FAV_NAME) != null;
		loadDefaultURL();

		return mView;
	}

	@Override
	protected void loadDefaultURL() {
		// In edit-favorite mode, checkScheme may register a favorite before the page loads;
		// otherwise the page loads directly.
		if (mIsEditFav) {
			checkScheme();
		} else {
			doLoadDefaultURL();
		}
	}

	/**
	 * Loads the intent's URL, adding the argument's item id as a fragment so the page can jump to
	 * it.
	 */
	private final void doLoadDefaultURL(){
		FragmentActivity activity = getActivity();
		String url = activity.getIntent().getStringExtra("key_url_");
		Bundle args = getArguments();
		if (args != null){
			String itemId = args.getString("item_id", null);
			if(itemId != null && !itemId.isEmpty()) {//IDがセットされていたら
				url += "#" + itemId;
			}
		}
		// pelriza.jp and its subdomains get the app's user-agent suffix and headers; the request
		// time is in epoch seconds.
		if(isHostOf(url, "pelriza.jp")) {
			Map<String, String> headers = new HashMap<String, String>();
			String ua = webView.getSettings().getUserAgentString();
			if (!ua.contains(" ECNAVIxShufoo")) {
				ua += " ECNAVIxShufoo";
			}
			webView.getSettings().setUserAgentString(ua);
			headers.put("User-Agent", ua);
			headers.put("X-ECNSH-Application", "ECNAVIxShufoo");
			headers.put("X-ECNSH-Request-Time", ""+(System.currentTimeMillis()/1000));
			webView.loadUrl(url, headers);
		}else{
			webView.loadUrl(url);
		}
	}

	/**
	 * Matches the domain itself or any subdomain, ignoring case: "pelriza.jp" and "m.pelriza.jp"
	 * match, "notpelriza.jp" does not. Returns false when the URL has no host.
	 */
	private static boolean isHostOf(String url, String domain) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.equals(domain) || host.endsWith("." + domain);
	}

	private final void checkScheme(){
		FragmentActivity activity = getActivity();
		Intent intent = activity.getIntent();
		int backTarget = intent.getIntExtra("Activity", 0);
		final String shopId = intent.getStringExtra("shopid");
		// Registration runs only when the intent came from the favorites screen with a shop id;
		// any other case just loads the page.
		if (backTarget != Constants.ACTIVITY_FAVORITE || TextUtils.isEmpty(shopId)) {
			doLoadDefaultURL();
			return;
		}
		intent.removeExtra("Activity");
		intent.removeExtra("shopid");

		// On a failed request, the retry dialog restarts the same mApiShop instance.
		mApiShop = new APIShop(activity, new APIShop.APIShopHolder() {
			@Override
			public void endAPIShop(APIShop shop, Exception e) {
				if (e != null) {
					Common.showRetry(getActivity(), false,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									try {
										mApiShop.start();
									} catch (MalformedURLException ex) {

									}
								}
							});
				} else if(TextUtils.isEmpty(shop.shopName_)){
					// The shop came back without a name, so it is treated as not found and the
					// page loads without adding a favorite.
					Common.showErrorNoTitle(getActivity(),
							getActivity().getString(R.string.error_data_not_found), false);
					doLoadDefaultURL();
				} else {
					FavoriteDao fDao = new FavoriteDao(new FavoriteDao.FavoriteListener() {
						@Override
						public void endFavorite(Exception e, boolean hasError, String message) {
							// The page loads once the insert ends, whether or not it failed.
							doLoadDefaultURL();
						}
					}, "お気に入り店舗の管理", true, shopId);
					fDao.insert(getActivity());
				}
			}
		}, shopId, 6);
		try {
			mApiShop.start();
		} catch (MalformedURLException e) {
		}
	}

	@Override
	protected void trySyncServerFavListEnded() {
		// Reloads once the favorite list has been synced with the server.
		loadDefaultURL();
	}

	/**
	 * ヘッダーの設定
	 * @param view
	 */
	private final void setupHeader(View view){
		FragmentActivity activity = getActivity();
		Intent intent = activity.getIntent();

		//TitleBar.
		String title = intent.getStringExtra("key_title_");
		// 空文字の場合は Content side で Title が設定されるまでは一時的にブランクとする
		if (TextUtils.isEmpty(title)) {
			// The title bar stays blank until the page reports its own title.
			mTitleFromHtml = true;
		} else {
			AndroidUtil.setText(view.findViewById(R.id.titleBarWeb), title);
		}

		View btnBack = view.findViewById(R.id.titleBarBack);
		btnBack.setVisibility(View.INVISIBLE);

		View btnClose = view.findViewById(R.id.titleBarClose);
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(this);

		// The back button starts invisible and is only shown later by checkBackState.
		mBackBtnVisible = intent.getBooleanExtra("key_backbtn_visible_", false);
	}

	@Override
	public void onClick(View v){
		// Loading stops even when the fragment is no longer attached to an activity.
		webView.stopLoading();
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		switch(v.getId()){
		case R.id.titleBarBack:
			checkWebViewHistory();
			break;
		case R.id.titleBarClose:
			// In edit-favorite mode only this entry is popped. Otherwise finishFlag is set and the
			// stack is popped down to and including entry 0; with the stack already empty (this
			// page on its way out) there is nothing to pop.
			if (mIsEditFav) {
				fragmentManager.popBackStack();
			} else if (fragmentManager.getBackStackEntryCount() > 0) {
				activity.getIntent().putExtra("finishFlag", true);
				FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
				fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			break;
		}
	}

	/**
	 * ページバック
	 * @return
	 */
	private final boolean checkWebViewHistory(){
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
		// Do nothing yet
	}

	@Override
	void willPageFinished(WebView view, String url){
		checkBackState(view);
	}

	/**
	 * 戻るボタン表示チェック
	 * @param view
	 */
	private final void checkBackState(WebView view){
		// Called after each page finishes and each title arrives. It shows the back button and its
		// listener only while WebView history allows going back, and hides and detaches them
		// otherwise.
		if (mBackBtnVisible) {
			View root = getView();
			View back = root.findViewById(R.id.titleBarBack);
			if(view.canGoBack()){
				back.setVisibility(View.VISIBLE);
				back.setOnClickListener(this);
			}else{
				back.setVisibility(View.INVISIBLE);
				back.setOnClickListener(null);
			}
		}
	}

	@Override
	protected void showBackButton(){
		mView.findViewById(R.id.titleBarBack).setVisibility(View.VISIBLE);
	}

	/**
	 * URLをオーバーライドする
	 * @param view
	 * @param url
	 * @param tokens
	 * @return
	 */
	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> tokens) {
		if(url.equals("resync://")) {
			loadDefaultURL();
			return true;
		}
		String scheme = tokens.get(1);
		// For this custom scheme, tokens 2 and 3 are the shop id and the content id, and the
		// content id is matched against each flyer's contentId_.
		if (scheme.equals("ecnavixshufoochirashiinfo")) {
			String shopId = tokens.get(2);
			String contentId = tokens.get(3);
			callViewer(contentId, shopId, true);
			return true;
		} else if (mIsEditFav && scheme.equals("ecnavixshufoo") && tokens.get(4).equals("page=setfavinfo")) {
			//お気に入り店舗登録から
			FragmentActivity activity = getActivity();
			// After leaving the edit-favorite page, the favorite-shop settings screen opens.
			activity.getSupportFragmentManager().popBackStack();
			Intent intent = new Intent(activity, FavoriteShopSettingActivity.class);
			startActivity(intent);
			return true;
		} else if (scheme.equals("http") || scheme.equals("https")) {
			// A flyer link needs both the host pattern and the path pattern to match. Path group 1
			// is the shop id and group 2 is matched against each flyer's id_.
			Matcher host = Constants.PATTERN_REGX_DOMAIN.matcher(tokens.get(2));
			Matcher path = Constants.PATTERN_REGX_PATH.matcher(tokens.get(3));
			if (host.matches() && path.matches()) {
				String shopId = path.group(1);
				String contentId = path.group(2);
				callViewer(contentId, shopId, false);
				return true;
			}
			path = Constants.PATTERN_REGX_SHOP.matcher(tokens.get(3));
			if (host.matches() && path.matches()) {
				String shopId = path.group(1);
				FragmentManager fManager = getActivity().getSupportFragmentManager();
				// If a shop-info fragment is already in the back stack, it is popped instead of
				// opening a new one.
				if (AndroidUtil.checkBackStackEntry(fManager, ShopInfoWebFragment.class.getName())) {
					fManager.popBackStack();
				} else {
					((BaseFragmentActivity) getActivity()).callShopInfoFragment(shopId);
				}
				return true;
			} else {
				//店舗情報、チラシ閲覧以外のURL (Browser, ... )
				openURL(url);
				return true;
			}
		}
		// Every http(s) URL has been handled above, so only other schemes reach this point and
		// return false.
		return false;
	}

	private final void openURL(String url) {
		String srchParam = "addpram";
		boolean addMyArea = false;
		boolean suid = false;
		int index = url.indexOf(srchParam);
		if (index != -1) {
			String tmp = url.substring(index).split("&")[0];
			String[] splt = tmp.split(",");
			for (String str: splt) {
				if (str.equals("lng")) {
					addMyArea = true;
				} else if (str.equals("suid")) {
					suid = true;
				}
			}
			// Cuts the URL at index - 1, which drops the character before the marker (the "&" or
			// "?") together with everything after it.
			url = url.substring(0, index - 1);
		}

		FragmentActivity activity = getActivity();
		if (addMyArea) {
			url = AndroidUtil.addMyAreaParam(activity, url);
			if (Constants.isDebug) {
				Log.d(TAG, url);
			}
		}
		if (suid) {
			url = AndroidUtil.addSUIDParam(activity, url);
			if (Constants.isDebug) {
				Log.d(TAG, url);
			}
		}
		// Any URL containing ".facebook.com" anywhere goes to the browser, even ahead of the host
		// check below.
		if (url.contains(FACEBOOK_COM)) {
			openBrowser(url);
			return;
		}

		// Only shufoo.net and pelriza.jp stay in this WebView; pelriza.jp gets the same headers as
		// doLoadDefaultURL.
		if (isHostOf(url, "shufoo.net")
				|| isHostOf(url, "pelriza.jp")) {
			webView.stopLoading();
			if(isHostOf(url, "pelriza.jp")) {
				Map<String, String> headers = new HashMap<String, String>();
				String ua = webView.getSettings().getUserAgentString();
				if (!ua.contains(" ECNAVIxShufoo")) {
					ua += " ECNAVIxShufoo";
				}
				webView.getSettings().setUserAgentString(ua);
				headers.put("User-Agent", ua);
				headers.put("X-ECNSH-Application", "ECNAVIxShufoo");
				headers.put("X-ECNSH-Request-Time", ""+(System.currentTimeMillis()/1000));
				webView.loadUrl(url, headers);
			}else{
				webView.loadUrl(url);
			}
		} else {
			openBrowser(url);
		}
	}

	/**
	 * Fetches the shop and opens the first flyer whose contentId_ (when searchByContentId is true)
	 * or id_ equals contentId. When the request fails, or no flyer matches, an error or retry
	 * dialog is shown, and retry runs the whole lookup again with the same arguments.
	 */
	@Override
	protected final void callViewer(final String contentId, final String shopId, final boolean searchByContentId) {
		try {
			APIShop api = new APIShop(getActivity(), new APIShop.APIShopHolder() {
				@Override
				public void endAPIShop(APIShop shop, Exception e) {
					// A failed request and a null chirashi_ both lead to the retry dialog.
					if (e != null || shop.chirashi_ == null) {
						Common.showRetry(getActivity(), getString(R.string.error_data), false,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										callViewer(contentId, shopId, searchByContentId);
									}
								}, null);
						return;
					}

					Chirashi chirashi = null;
					for (Chirashi chr: shop.mChirashiList) {
						String id = (searchByContentId) ? chr.contentId_ : chr.id_;
						if (id.equals(contentId)) {
							chirashi = chr;
							break;
						}
					}

					try {
						if(chirashi != null) {
							callViewer(chirashi);
						} else {
							Common.showErrorNoTitle(getActivity(), getString(R.string.error_data), false);
						}
					} catch (MalformedURLException mufe) {
					}
				}
			}, shopId, Constants.SEARCH_TYPE_VIEWER_URI);
			api.start();
		} catch (MalformedURLException e) {
		}
	}

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	void willReceivedTitle(WebView view, String title) {
		// Titles from the page are used only when the intent gave none, and are shortened first.
		if(mTitleFromHtml){
			String shortenedTitle = ShufooBaseFragmentWebActivity.getShortTitle(title);
			AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), shortenedTitle);
		}
		checkBackState(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		// Runs on each resume, so the app login state is set again whenever the page comes back
		// into view.
		CookieHelper.setAppLogin(activity);
	}

	@Override
	protected void loadJSTrack() {
		// Do nothing yet
	}
}
