package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.dao.SearchHistoryDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;
import localserver.LocalServer;

/** Jobs 17-20 and 40: in-app document browser, page links, modal page, external site browser, analytics. */
public class WebPagesJobsTest extends AppTestBase {

	static final String ERROR_PAGE = "file:///android_asset/default.html";

	static final WebResourceError OFFLINE = new WebResourceError() {
		public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
		public CharSequence getDescription() { return "offline"; }
	};

	static WebViewClient client(WebView w) {
		return shadowOf(w).getWebViewClient();
	}

	/** The page in the WebView sends this URL (a tapped link); true when the app took it. */
	static boolean link(WebView w, String url) {
		return client(w).shouldOverrideUrlLoading(w, request(url));
	}

	/** A page load as the WebView reports it to the app. */
	static void pageLoad(WebView w, String url) {
		shadowOf(w).pushEntryToHistory(url);
		client(w).onPageStarted(w, url, null);
		client(w).onPageFinished(w, url);
	}

	static String path(String url) throws Exception {
		return new URL(url).getPath();
	}

	/** What a page's own script gets from the server. */
	static String fetch(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	static String loaded(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The main screen on My page (page 0), with its WebView showing its page and flyer count. */
	static BaseFragmentActivity mainScreen(int activityFlag) {
		MyArea area = new MyArea();
		area.setLat(35.6895);
		area.setLng(139.6917);
		area.setZipCode("160-0023");
		new MyAreaDao().updateMyArea(ShufooApp.getInstance(), area);
		Intent i = new Intent(ShufooApp.getInstance(), BaseFragmentActivity.class).putExtra("Activity", activityFlag);
		BaseFragmentActivity a = Robolectric.buildActivity(BaseFragmentActivity.class, i).setup().get();
		// My page's flyer count reloads its page: wait for it, so that it overwrites no later load
		runUntil(() -> tab(a, MyPageFragment.class) != null
				&& String.valueOf(loaded(tab(a, MyPageFragment.class).webView)).contains("&chirashi="));
		started(a); // the location permission request
		return a;
	}

	/** The tab page of that class among the pager's pages. */
	static <T extends Fragment> T tab(BaseFragmentActivity a, Class<T> cls) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		return null;
	}

	static <T extends Fragment> T fragment(BaseFragmentActivity a, Class<T> cls) {
		a.getSupportFragmentManager().executePendingTransactions();
		return cls.cast(a.getSupportFragmentManager().findFragmentByTag(cls.getName()));
	}

	// ---- job 17: WebControllerActivity (from the Other tab's about link) ----

	@Test
	public void documentBrowserLoadsReloadsTimesOutAndSendsStoreLinksOut() throws Exception {
		Intent i = new Intent(ShufooApp.getInstance(), WebControllerActivity.class)
				.putExtra("web_url", "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/about/about_android.html")
				.putExtra("web_key", WebControllerActivity.ACCESS_KEY_ABOUT).putExtra("web_disp_code", "100");
		WebControllerActivity a = Robolectric.buildActivity(WebControllerActivity.class, i).setup().get();
		WebView w = a.findViewById(R.id.tabWebView);
		String about = "https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/about/about_android.html";
		assertEquals(about, loaded(w));
		assertTrue(texts(a.getWindow().getDecorView()).contains("ポイント×チラシとは"));

		// the error page's reload link loads the page again; after a failed page, that page
		client(w).onPageStarted(w, about, null);
		client(w).onReceivedError(w, request(about + "?p=2"), OFFLINE);
		assertEquals(ERROR_PAGE, loaded(w));
		assertTrue(link(w, "reload://"));
		assertEquals(about + "?p=2", loaded(w));

		// no answer within a minute: the timeout page
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(runUntil(() -> ERROR_PAGE.equals(loaded(w))));

		// store links go to the store app
		assertTrue(link(w, "market://details?id=jp.example.app"));
		assertEquals("market://details?id=jp.example.app", started(a).getDataString());
		assertTrue(link(w, "https://play.google.com/store/apps/details?id=jp.example.app"));
		assertEquals(Intent.ACTION_VIEW, started(a).getAction());
		assertFalse(link(w, "https://www.shufoo.net/t/other.html"));
	}

	@Test
	public void documentBrowserKeepsTheAddressSearchInTheHistory() throws Exception {
		Intent i = new Intent(ShufooApp.getInstance(), WebControllerActivity.class).putExtra("web_key", 25)
				.putExtra("web_url", "https://www.shufoo.net/t/search.html").putExtra(WebControllerActivity.INTENT_SEARCH_CONDITION, "渋谷");
		WebControllerActivity a = Robolectric.buildActivity(WebControllerActivity.class, i).setup().get();
		pageLoad(a.findViewById(R.id.tabWebView), "https://www.shufoo.net/t/search.html");
		Cursor c = SearchHistoryDao.select("type_ = 25");
		assertTrue(c.moveToFirst());
		assertEquals("\"渋谷\"で検索", c.getString(c.getColumnIndex("text_")));
		assertEquals("\"渋谷\"", PreferenceManager.getDefaultSharedPreferences(a).getString("FreeWordAddress_" + c.getString(0), null));
		c.close();
	}

	// ---- job 18: links from a tab's page (My page here; all tabs share ShufooBaseWebFragment) ----

	@Test
	public void pageLinksOpenLoginFavouritesShopInfoAndViewer() throws Exception {
		BaseFragmentActivity a = mainScreen(9);
		MyPageFragment page = tab(a, MyPageFragment.class);
		WebView w = page.webView;
		pageLoad(w, loaded(w));

		assertTrue(link(w, "ecnavixshufooapp://login"));
		Intent login = started(a);
		assertEquals(PELRIZALoginWebActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(9, login.getIntExtra("Activity", 0));

		// favourite add (shop looked up by APIShop) and remove, each answered to the page's script
		assertTrue(link(w, "ecnavixshufooshopfav://1001"));
		assertTrue(runUntil(() -> "javascript:shufooshopfavadd(1001);".equals(loaded(w))));
		assertEquals("1001", LocalServer.lastRequest(path(Constants.SERVER_SHOPINFO)).get("shopId"));
		assertEquals(1, FavoriteDao.count());
		assertTrue(link(w, "ecnavixshufooshopfavdel://1001"));
		assertTrue(runUntil(() -> "javascript:shufooshopfavdel(1001);".equals(loaded(w))));
		assertEquals(0, FavoriteDao.count());

		assertTrue(link(w, "ecnavixshufooshopinfo://1002"));
		assertNotNull(fragment(a, ShopInfoWebFragment.class));
		assertEquals("1002", a.getIntent().getStringExtra("key_name_shop_id_"));

		// the page hands its flyer list to the app, then a flyer link opens the viewer
		((ShufooBaseWebFragment.JsRelay) shadowOf(w).getJavascriptInterface("android"))
				.finishjsongetapi(fetch(Constants.DELIVERY_CHIRASHI_URL + "&lat=35.6895&lng=139.6917"));
		assertTrue(link(w, "ecnavixshufoochirashiinfo://1001/5001"));
		assertTrue(runUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent viewer = started(a);
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertNotNull(viewer.getSerializableExtra("APIContents"));
	}

	@Test
	public void pageLinksLaunchRoutesInfeedOpenLinkAndReload() throws Exception {
		BaseFragmentActivity a = mainScreen(9);
		WebView w = tab(a, MyPageFragment.class).webView;
		String top = loaded(w);
		pageLoad(w, top);

		assertTrue(link(w, "ecnavixshufoo://launch/?page=appguide"));
		assertEquals(FirstTourActivity.class.getName(), started(a).getComponent().getClassName());

		assertTrue(link(w, "ecnavixshufooinfeed://https//ad.example/lp?id=1"));
		Intent infeed = started(a);
		assertEquals(ExternalSiteWebViewActivity.class.getName(), infeed.getComponent().getClassName());
		assertEquals("https://ad.example/lp?id=1", infeed.getStringExtra("web_url"));

		// open link: the point-chance page in a dialog, own site in the modal page, others in the browser
		String chance = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/point/aboutChance_android.html";
		assertTrue(link(w, chance));
		assertTrue(ShadowDialog.getLatestDialog() instanceof FreeWebDialogPointChanceActivity);
		assertEquals(chance, loaded(ShadowDialog.getLatestDialog().findViewById(R.id.pointChanceWebView)));
		assertTrue(link(w, "https://www.shufoo.net/t/news/"));
		a.getSupportFragmentManager().executePendingTransactions();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("innerweb") instanceof ModalWebFragment);
		assertTrue(link(w, "https://www.example.com/sale"));
		Intent browser = started(a);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.com/sale", browser.getDataString());

		// a failed page shows the error page; its reload link loads the failed page again
		client(w).onPageStarted(w, top, null);
		client(w).onReceivedError(w, request(top), OFFLINE);
		assertEquals(ERROR_PAGE, loaded(w));
		assertTrue(link(w, "reload://"));
		assertEquals(top, loaded(w));

		// a tab route (the pages are built anew)
		assertTrue(link(w, "ecnavixshufoo://launch/?page=favtop"));
		assertEquals(1, a.getPageNumber());
	}

	// ---- job 19: modal page ----

	@Test
	public void modalPageShowsTheUrlAndHandlesItsLinks() throws Exception {
		BaseFragmentActivity a = mainScreen(9);
		a.callModalFragment("https://pelriza.jp/app/chirashi/info/", "お知らせ", true, "modal");
		ModalWebFragment modal = (ModalWebFragment) fragmentByTag(a, "modal");
		WebView w = modal.webView;
		assertEquals("https://pelriza.jp/app/chirashi/info/", loaded(w));
		assertEquals("ECNAVIxShufoo", shadowOf(w).getLastAdditionalHttpHeaders().get("X-ECNSH-Application"));
		assertTrue(texts(modal.getView()).contains("お知らせ"));
		pageLoad(w, loaded(w));

		assertTrue(link(w, "https://www.shufoo.net/t/news/2.html"));
		assertEquals("https://www.shufoo.net/t/news/2.html", loaded(w));
		assertTrue(link(w, "https://www.facebook.com/share?u=x"));
		assertEquals("https://www.facebook.com/share?u=x", started(a).getDataString());
		assertTrue(link(w, "https://s.shufoo.net/chirashi/1002"));
		assertNotNull(fragment(a, ShopInfoWebFragment.class));
		assertTrue(link(w, "ecnavixshufoochirashiinfo://1001/5001"));
		assertTrue(runUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		assertEquals(ViewerActivity.class.getName(), started(a).getComponent().getClassName());

		modal.getView().findViewById(R.id.titleBarClose).performClick();
		a.getSupportFragmentManager().executePendingTransactions();
		assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

		// a URL off the service's sites goes to the browser instead
		a.callModalFragment("https://www.example.com/", null, false, "modal");
		assertEquals("https://www.example.com/", started(a).getDataString());
	}

	static Fragment fragmentByTag(BaseFragmentActivity a, String tag) {
		a.getSupportFragmentManager().executePendingTransactions();
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	// ---- job 20: external site browser (opened by an infeed link) ----

	@Test
	public void externalSiteBrowserGoesBackForwardReloadsAndOpensInBrowser() throws Exception {
		Intent i = new Intent(ShufooApp.getInstance(), ExternalSiteWebViewActivity.class).putExtra("web_url", "https://ad.example/lp");
		ExternalSiteWebViewActivity a = Robolectric.buildActivity(ExternalSiteWebViewActivity.class, i).setup().get();
		WebView w = a.findViewById(R.id.tsiteWebView);
		assertEquals("https://ad.example/lp", loaded(w));
		pageLoad(w, "https://ad.example/lp");
		assertFalse(link(w, "https://ad.example/lp/2"));
		pageLoad(w, "https://ad.example/lp/2");

		a.findViewById(R.id.baseWebBack).performClick();
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		a.findViewById(R.id.baseWebForward).performClick();
		assertEquals(1, shadowOf(w).getGoForwardInvocations());
		a.findViewById(R.id.baseWebReload).performClick();
		assertEquals(1, shadowOf(w).getReloadInvocations());

		a.findViewById(R.id.baseWebAction).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = started(a);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://ad.example/lp/2", browser.getDataString());

		// a site asking for the location gets it only when the user allows it
		boolean[] answer = new boolean[2];
		shadowOf(w).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ad.example/",
				(origin, allow, retain) -> { answer[0] = true; answer[1] = allow; });
		assertFalse(answer[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answer[0]);
		assertFalse(answer[1]);

		// the error page is the app's own file: it is not offered to the browser
		pageLoad(w, ERROR_PAGE);
		assertFalse(a.findViewById(R.id.baseWebAction).isClickable());

		// the error page's reload link opens the screen again
		assertTrue(link(w, "reload://"));
		assertEquals("https://ad.example/lp", started(a).getStringExtra("web_url"));
		assertTrue(a.isFinishing());
	}

	// ---- job 40: analytics from the page's script (flyer tab) ----

	@Test
	public void analyticsBridgeLogsPageEventsAndUserProperties() throws Exception {
		BaseFragmentActivity a = mainScreen(14);
		WebView w = tab(a, ShufooHomeFragment.class).webView;
		AnalyticsWebInterface bridge = (AnalyticsWebInterface) shadowOf(w).getJavascriptInterface("AnalyticsWebInterface");
		ShadowLog.clear();
		bridge.logEvent("select_content", "{\"content_type\":\"flyer\",\"item_id\":5001,\"ratio\":0.5}");
		bridge.logEvent("share", "not json");
		bridge.setUserProperty("favorite_count", "3");
		pageLoad(w, "https://www.shufoo.net/t/home.html");
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			log.append(item.msg).append('\n');
		}
		assertTrue(log.toString(), log.toString().contains("logEvent select_content"));
		assertTrue(log.toString().contains("content_type=flyer"));
		assertTrue(log.toString().contains("item_id=5001"));
		assertTrue(log.toString().contains("ratio=0.5"));
		assertTrue(log.toString().contains("logEvent share\n"));
		assertTrue(log.toString().contains("setUserProperty favorite_count=3"));
		assertTrue(log.toString().contains("logEvent webview_page_loaded page_url=https://www.shufoo.net/t/home.html"));
	}
}
