/*
 * Robolectric tests drive the tab host activity through start(), which builds it with optional
 * extras and drains the main looper, then find each page by type with page() and read the URL its
 * WebView last loaded through loaded(). link() stands in for a page sending a URL: it waits for
 * the host's reload flag to clear, replays page start and finish on the WebViewClient the fragment
 * installed, then calls shouldOverrideUrlLoading, so each routing rule is checked through the real
 * client. tap() waits past the footer's double-tap guard before clicking, and back() sends a back
 * key down. The @Before step resets the agreement flag, My Area, login status, cookies and two
 * statics, so no test sees state left by another.
 */
package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.pelriza.ecnavixshufoo.api.APIBase;
import jp.pelriza.ecnavixshufoo.api.APIChirashiPostJSON;
import jp.pelriza.ecnavixshufoo.api.APIPointBalance;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.interstitial.InterstitialLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;
import localserver.LocalServer;

/** Jobs 9-16 and 39: the tab host (BaseFragmentActivity) and its five pages. */
public class MainTabsJobsTest extends AppTestBase {

	/**
	 * Prefix the flyer-list, favourite and search page URLs are compared against; each test
	 * appends the path and query it expects.
	 */
	private static final String HOME = "https://www.shufoo.net/t/allianceapp/homeInfo/android/";
	/**
	 * Application singleton used as the context for preferences, DAOs, string lookups and shadows
	 * throughout.
	 */
	private final ShufooApp app = ShufooApp.getInstance();

	@Before
	public void agreedWithMyArea() throws Exception {
		// Stores the agreement flag as already given, so every test starts from an agreed state.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_agreement_completed_", true).commit();
		// These coordinates and this zip reappear in the expected cookies as
		// appmyareaworld=35.689500%7C139.691700 and appmyareazip=160-0023, and in the area-search
		// URL as mylat and mylng with six decimals.
		MyArea area = new MyArea();
		area.setLat(35.6895);
		area.setLng(139.6917);
		area.setZipCode("160-0023");
		new MyAreaDao().updateMyArea(app, area);
		LoginStatus.getInstance().init(app);
		// Cookies are cleared so the cookie assertions see only what this test's pages set.
		CookieManager.getInstance().removeAllCookies(null);
		// process-wide state the app keeps in statics: the once-per-process permission request and the ad holder
		setStatic(BaseFragmentActivity.class, "isRequestPermissionOnce", true);
		// With the holder nulled, InterstitialLogic.getInstance() builds a new one, so the
		// interstitial test starts with no ad already shown or consumed.
		setStatic(InterstitialLogic.class, "sInstance", null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// Private statics are written by reflection; a renamed field throws NoSuchFieldException
		// and fails the setup instead of silently skipping the reset.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private BaseFragmentActivity start(Intent extras) {
		// Extras are copied onto an explicit intent; null extras give the default start, which is
		// page 0.
		Intent intent = new Intent(app, BaseFragmentActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup() runs create, start, post-create, resume and makes the activity visible; the idle
		// after it runs the tasks those steps posted, so pages have loaded their first URL by the
		// time this returns.
		BaseFragmentActivity act = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static <T> T page(BaseFragmentActivity act, Class<T> c) {
		// Returns the first attached fragment of the type, or null while the page is not created
		// yet, which is why callers that switch tabs poll for it.
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		return null;
	}

	private static String loaded(Fragment f) {
		// The cast means only web pages can be passed; the result is null if the WebView has
		// loaded nothing.
		return shadowOf(((ShufooBaseWebFragmentCore) f).webView).getLastLoadedUrl();
	}

	/** The page shown in the fragment sends a link, as WebView does after the page has started. */
	private static boolean link(Fragment f, final String url) {
		// Waiting first keeps a link sent right after another reload from being held back by the
		// host's timer.
		settle((BaseFragmentActivity) f.getActivity());
		WebView view = ((ShufooBaseWebFragmentCore) f).webView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		String current = shadowOf(view).getLastLoadedUrl();
		// Replaying start and finish with the URL already loaded puts the client in the state it
		// has after a real page load before the link arrives.
		client.onPageStarted(view, current, null);
		client.onPageFinished(view, current);
		// True means the client took the link itself (route, modal, dialog or toast) instead of
		// letting the WebView load it; the idle then runs any work it posted.
		boolean handled = client.shouldOverrideUrlLoading(view, request(url));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** Waits for the host's timer to re-arm page reloads (it holds them back for up to 100 ms after one). */
	private static void settle(BaseFragmentActivity act) {
		// Polls the private reload flag by reflection until the host clears it; a reflection
		// failure is rethrown so the test fails instead of waiting.
		runUntil(() -> {
			try {
				Field f = BaseFragmentActivity.class.getDeclaredField("mReloadFragmentFlag");
				f.setAccessible(true);
				return !f.getBoolean(act);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** A footer tap, after the host's 750 ms double-tap guard. */
	private static void tap(BaseFragmentActivity act, int id) {
		final long t = System.currentTimeMillis();
		// Waits real wall-clock time, 800 ms against the 750 ms guard, so taps in a row are each
		// accepted; this makes every tap cost at least that long.
		runUntil(() -> System.currentTimeMillis() - t > 800);
		act.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Activity act) {
		// onKeyDown is called directly with only a down event; the idle then runs the back-stack
		// pop or the dialog it shows.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextNonPermission(Activity act) {
		Intent next;
		// Drains started intents with no component and no VIEW action, such as the runtime
		// permission request, and returns the first activity or browser intent, or null when none
		// is left.
		while ((next = shadowOf(act).getNextStartedActivity()) != null && next.getComponent() == null
				&& !Intent.ACTION_VIEW.equals(next.getAction())) {
		}
		return next;
	}

	/** True when none of the app's worker tasks (ConCurrentTask) is running. */
	private static void press(AlertDialog dialog, int which) {
		// getButton returns null for a button the dialog lacks, which fails here with a
		// NullPointerException.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean adShowing() {
		// False when no dialog was ever shown; otherwise the latest dialog must be showing and
		// some view text in its window must contain the ad label.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains("広告");
	}

	// ---- job 9: tab host ----

	@Test
	public void tabHost_footerSwitchesPages_backPopsModalThenAsksToQuit() {
		BaseFragmentActivity act = start(null);
		assertEquals(0, act.getPageNumber());
		// Menus are tapped in footer order, so index i lands on page (i + 1) % 5: fMenu1 gives 1,
		// fMenu4 gives 4 and fMenu0 wraps back to My page at 0.
		int[] menus = { R.id.fMenu1, R.id.fMenu2, R.id.fMenu3, R.id.fMenu4, R.id.fMenu0 };
		Class<?>[] pages = { FavoriteWebFragment.class, ChirashiWebFragment.class, ShufooHomeFragment.class,
				OtherWebFragment.class, MyPageFragment.class };
		for (int i = 0; i < menus.length; i++) {
			tap(act, menus[i]);
			assertEquals((i + 1) % 5, act.getPageNumber());
			assertTrue(pages[i].getSimpleName(), ((Fragment) page(act, pages[i])).getView() != null);
		}

		// The My page link routes to the flyer tab's search top, and the native shop-search link
		// then stacks one search modal over it.
		link(page(act, MyPageFragment.class), "ecnavixshufoo://launch/?page=postsearchtop");
		link(page(act, ChirashiWebFragment.class), "native://searchshop/abc");
		assertEquals(1, act.getSupportFragmentManager().getBackStackEntryCount());
		// The first back pops the modal; the second, with an empty back stack, opens the quit
		// dialog, where negative keeps the activity and positive finishes it.
		back(act);
		assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());

		back(act);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		press(quit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(act.isFinishing());
		back(act);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void tabHost_lowMemoryWhileRunning_tabsStillSwitch() {
		BaseFragmentActivity act = start(null);
		// After a low-memory signal the footer and goChirashiTab still switch pages, and
		// postrecent maps to the history list URL.
		act.onLowMemory();
		tap(act, R.id.fMenu1);
		assertEquals(1, act.getPageNumber());
		act.goChirashiTab("postrecent");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, act.getPageNumber());
		assertEquals(HOME + "post_list/?type=history&allianceId=pelriza", loaded(page(act, ChirashiWebFragment.class)));
	}

	@Test
	public void tabHost_swipeMovesTheMenuToTheNewPage() {
		BaseFragmentActivity act = start(null);
		((ShufooBaseLoopViewPager) act.findViewById(R.id.pager)).setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(act, FavoriteWebFragment.class).isMenuVisible());
		assertFalse(page(act, MyPageFragment.class).isMenuVisible());
	}

	@Test
	public void tabHost_startPageFromExtras() {
		// The Activity extra picks the start page: 11 opens page 2 and 14 opens page 3, while 99
		// with scheme and key_url_ favtop opens the favourite page at 1.
		assertEquals(2, start(intentWith("Activity", 11)).getPageNumber());
		assertEquals(3, start(intentWith("Activity", 14)).getPageNumber());
		Intent fav = intentWith("Activity", 99).putExtra("scheme", true).putExtra("key_url_", "favtop");
		assertEquals(1, start(fav).getPageNumber());
	}

	private static Intent intentWith(String key, Object value) {
		Intent i = new Intent();
		// Integers go in as int extras; any other value is cast to String, so another type throws
		// ClassCastException.
		if (value instanceof Integer) {
			i.putExtra(key, (Integer) value);
		} else {
			i.putExtra(key, (String) value);
		}
		return i;
	}

	@Test
	public void tabHost_locationPermissionAskedOnce_grantGivesLocationCookie() {
		BaseFragmentActivity act = start(null);
		// The first instance asks for location permission, which Robolectric records as a started
		// intent with the request-permissions action.
		Intent ask = shadowOf(act).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());

		// refused: a toast says so and the refusal is stored
		act.onRequestPermissionsResult(1001, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(app.getString(R.string.permission_request_location_setting), ShadowToast.getTextOfLatestToast());
		assertEquals("MORE_NG", PreferenceManager.getDefaultSharedPreferences(app).getString("key_permission_location", ""));

		// a later instance in the same process does not ask again
		BaseFragmentActivity second = start(null);
		assertNull(shadowOf(second).getNextStartedActivity());

		// granted: the last known fix goes into the flyer pages' location cookie
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The cookie holds latitude and longitude with six decimals joined by an encoded bar: 35.5
		// and 139.25 become 35.500000%7C139.250000.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		second.onRequestPermissionsResult(1001, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// goChirashiMypage opens the flyer pages, which is when the location cookie is written.
		second.goChirashiMypage();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CookieManager.getInstance().getCookie("www.shufoo.net").contains("applocationworld=35.500000%7C139.250000"));
	}

	// ---- job 10: My page ----

	@Test
	public void myPage_pointBalanceAndTodaysFlyerCount_afterLogin() {
		BaseFragmentActivity act = start(null);
		MyPageFragment my = page(act, MyPageFragment.class);
		// Before login the page loads the unlogged top page with a flyer count of 2 and no balance
		// request reaches the server.
		assertTrue(runUntil(() -> loaded(my).contains("&chirashi=")));
		assertTrue(loaded(my).startsWith("https://www.flyer-portal.example/t/allianceapp/partner/static_files_v2/top/topUnlogin_android.html?"));
		assertTrue(loaded(my).contains("&chirashi=2&"));
		assertTrue(LocalServer.requests("/app/api/chirashi/user/point").isEmpty());

		// the page's login link; the login screen answers after storing the credentials
		link(my, "ecnavixshufooapp://login");
		// The login link starts the login activity; logIn() stores credentials, and the OK result
		// sent back to the host makes My page reload with the balance of 120 the local server
		// answers.
		Intent login = nextNonPermission(act);
		assertEquals(PELRIZALoginWebActivity.class.getName(), login.getComponent().getClassName());
		logIn();
		shadowOf(act).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertTrue(runUntil(() -> loaded(my).contains("top_android.html?point=120&chirashi=2&")));
	}

	@Test
	public void myPage_refusedBalanceShowsDashesAndKeepsLogin() {
		logIn();
		// A stale session id makes the server refuse the balance request; the page shows dashes
		// for the points and the user stays logged in.
		EncryptionManager.getInstance(app).putEncryptString("key_chirashi_app_session_id_", "s-stale");
		MyPageFragment my = page(start(null), MyPageFragment.class);
		assertTrue(runUntil(() -> loaded(my).contains("point=--")));
		assertTrue(loaded(my).contains("top_android.html?"));
		assertTrue(LoginStatus.getInstance().hasDone(app));
	}

	@Test
	public void myPage_pointBalanceRequestCanBeCancelled() throws Exception {
		logIn();
		String[] heard = new String[1];
		APIPointBalance balance = new APIPointBalance((error, point, tlsc, message) -> heard[0] = point, "", app);
		// cancelRequest is private on APIBase, so it is invoked by reflection on the request right
		// after construction.
		Method cancel = APIBase.class.getDeclaredMethod("cancelRequest");
		cancel.setAccessible(true);
		cancel.invoke(balance);
		// the server answers, and the cancelled request drops the answer
		assertTrue(runUntil(() -> !LocalServer.requests("/app/api/chirashi/user/point").isEmpty()));
		// The real-time sleep gives the server's answer time to come back; after draining the
		// looper the callback has still not been called.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(heard[0]);
	}

	@Test
	public void myPage_todaysFlyersOfACategoryOverSeveralPages() {
		// 21 flyers, 20 a page; the first two are at a shop of another category
		LocalServer.setData("flyers.json", MyAreaJobsTest.flyers(21, 2));
		APIChirashiPostJSON[] heard = new APIChirashiPostJSON[1];
		new APIChirashiPostJSON(null).searchGpsToday(api -> heard[0] = api, 35.6895, 139.6917, 1, false);
		assertTrue(runUntil(() -> heard[0] != null));
		assertEquals(19, heard[0].getChirashiList().size());
		assertEquals(2, LocalServer.requests("/api/deliveryChirashi.php").size());
	}

	// ---- job 11: announcements ----

	@Test
	public void announcements_newestUnseenShownOnce_newsButtonShowsItAgain() {
		start(null);
		// The newest announcement not yet seen opens in a dialog as soon as the host starts, and
		// the close button dismisses it.
		assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() instanceof FreeWebDialogActivity));
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("https://www.flyer-site.example/info/renewal.html",
				shadowOf((WebView) first.findViewById(R.id.oshiraseWebView)).getLastLoadedUrl());
		first.findViewById(R.id.noticeCloseButton).performClick();
		assertFalse(first.isShowing());

		// already seen: the next start asks again but shows nothing
		BaseFragmentActivity act = start(null);
		// The next start queries the information API again (two requests in all) but, once the
		// worker tasks are idle, no newer dialog exists.
		assertTrue(runUntil(() -> LocalServer.requests("/app/api/chirashi/information/").size() == 2 && workersIdle()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first == ShadowDialog.getLatestDialog());

		// The title bar's news button reopens the same announcement in a new dialog.
		act.findViewById(R.id.titleBarOshirase).performClick();
		assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("https://www.flyer-site.example/info/renewal.html",
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.oshiraseWebView)).getLastLoadedUrl());
	}

	// ---- job 12: favourite-shop feed ----

	@Test
	public void favouriteFeed_cookiesPageAndManage() {
		// A favourite shop 1001 plus a login give the cookies appfavshops=1001 and applogin=t when
		// the favourite page opens as page 1.
		FavoriteDao dao = new FavoriteDao("test");
		dao.shopId_ = "1001";
		dao.shopName_ = "フレッシュマート西新宿店";
		dao.insert(app);
		logIn();
		BaseFragmentActivity act = start(intentWith("Activity", 2));
		FavoriteWebFragment fav = page(act, FavoriteWebFragment.class);
		assertEquals(HOME + "favorite/?allianceId=pelriza", loaded(fav));
		String cookies = CookieManager.getInstance().getCookie("www.shufoo.net");
		assertTrue(cookies, cookies.contains("appfavshops=1001") && cookies.contains("applogin=t"));

		// The title bar's right button starts the favourite editing screen.
		fav.getView().findViewById(R.id.titleBarRightBtn).performClick();
		assertEquals(FavoriteEditingActivity.class.getName(), nextNonPermission(act).getComponent().getClassName());

		// a flyer push opens the feed newest first
		assertEquals(HOME + "favorite/?allianceId=pelriza&sort=new",
				loaded(page(start(intentWith("key_push_type_", "chirashi")), FavoriteWebFragment.class)));
	}

	// ---- job 13: flyer list ----

	@Test
	public void flyerList_myAreaPageWithCookies_otherPagesFromLinks() {
		BaseFragmentActivity act = start(intentWith("Activity", 11));
		ChirashiWebFragment list = page(act, ChirashiWebFragment.class);
		assertEquals(HOME + "post_myarea/?allianceId=pelriza", loaded(list));
		String cookies = CookieManager.getInstance().getCookie("www.shufoo.net");
		// Entries ending in = check only that the cookie name is present, whatever its value.
		for (String c : new String[] { "appmyareaworld=35.689500%7C139.691700", "appmyareazip=160-0023", "appmyarea=",
				"appfavshops=", "apphistories=", "applogin=f", "applocationworld=" }) {
			assertTrue(c, cookies.contains(c));
		}

		String[][] routes = { { "postrecent", "post_list/?type=history&allianceId=pelriza" },
				{ "postsearchtop", "post_search_top/?allianceId=pelriza" }, { "postmyarea", "post_myarea/?allianceId=pelriza" } };
		for (String[] r : routes) {
			// Each route is sent from My page; the host switches to page 2 and loads the mapped
			// path, so My page is reopened and polled for first.
			act.goMyPageTab();
			runUntil(() -> page(act, MyPageFragment.class) != null);
			link(page(act, MyPageFragment.class), "ecnavixshufoo://launch/?page=" + r[0]);
			assertEquals(2, act.getPageNumber());
			assertEquals(HOME + r[1], loaded(page(act, ChirashiWebFragment.class)));
		}
	}

	@Test
	public void flyerList_locationPage_needsPermissionAndLocationOn() {
		ChirashiWebFragment list = page(start(intentWith("Activity", 11)), ChirashiWebFragment.class);
		String location = HOME + "post_location/?allianceId=pelriza";
		// Without permission the client still handles the link but only shows the settings toast.
		assertTrue(link(list, location));
		assertEquals(app.getString(R.string.permission_request_location_setting), ShadowToast.getTextOfLatestToast());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With permission but location services off, a retry dialog shows the GPS error and the
		// location page is not loaded.
		shadowOf(lm).setLocationEnabled(false);
		assertTrue(link(list, location));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_error_message), shadowOf(retry).getMessage());
		assertFalse(location.equals(loaded(list)));

		shadowOf(lm).setLocationEnabled(true);
		// Once location is back on, the negative button retries and loads the page.
		press(retry, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(location, loaded(list));
	}

	// ---- job 14: search ----

	@Test
	public void search_nativeLinksOpenSearchModals() {
		BaseFragmentActivity act = start(intentWith("Activity", 11));
		ChirashiWebFragment list = page(act, ChirashiWebFragment.class);
		// Each row holds the link, the tag of the modal fragment it opens and the URL that modal
		// loads; area search adds My Area's coordinates with six decimals.
		String[][] cases = { { "native://searchshop/abc", "search", HOME + "shoplist/?cn=abc&allianceId=pelriza" },
				{ "native://searcharea/def", "search", HOME + "addresslist/?mylat=35.689500&mylng=139.691700&cn=def&allianceId=pelriza" },
				{ "native://searchcategory/3", "search", HOME + "categorylist/3/?allianceId=pelriza" },
				{ "native://chirashirecd/https://www.shufoo.net/rec/1", "recommended", "https://www.shufoo.net/rec/1" } };
		for (String[] c : cases) {
			assertTrue(link(list, c[0]));
			Fragment modal = act.getSupportFragmentManager().findFragmentByTag(c[1]);
			assertEquals(c[0], c[2], loaded(modal));
			back(act);
		}
		// A category search leaves key_category_search_ set on the host's intent.
		assertTrue(act.getIntent().getBooleanExtra("key_category_search_", false));

		// Deleting search history removes the appsearchlist_ preference, keeps the My Area cookies
		// and calls the page's rewrite script.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appsearchlist_", "appsearchlist=x")
				.putString("apps_", ",apps1=x").commit();
		CookieManager.getInstance().setCookie("www.shufoo.net", "apps2=");
		assertTrue(link(list, "native://searchhistorydelete"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("appsearchlist_"));
		assertTrue(CookieManager.getInstance().getCookie("www.shufoo.net").contains("appmyareazip="));
		assertEquals("javascript:search_top_rewrite();", loaded(list));
	}

	// ---- job 15: shop news ----

	@Test
	public void shopNews_homePageTimelineAndViewer() throws Exception {
		FavoriteDao dao = new FavoriteDao("test");
		dao.shopId_ = "1002";
		dao.insert(app);
		logIn();
		BaseFragmentActivity act = start(intentWith("Activity", 14));
		ShufooHomeFragment home = page(act, ShufooHomeFragment.class);
		String url = loaded(home);
		assertTrue(url, url.startsWith("https://www.shufoo.net/t/allianceapp/homeInfo/home?allianceId=pelriza&device=android&suid=pelriza"));
		// The home URL carries the logged-in user's id as coid, My Area as myarea_lat and
		// myarea_lng, and the favourite shop 1002 as favshops.
		assertTrue(url, url.endsWith("&coid=u1001&myarea_lat=35.6895&myarea_lng=139.6917&favshops=1002"));

		// The mini-flyer link opens a modal tagged minichira on the shop's timeline with the post
		// id as the URL fragment.
		assertTrue(link(home, "native://minichiraopen/1001?id=42"));
		assertEquals("https://www.shufoo.net/t/miniwv/posts/shop/1001/pelriza/alliance#42",
				loaded(act.getSupportFragmentManager().findFragmentByTag("minichira")));
		// After the same link is sent again, the back stack holds no entry.
		link(home, "native://minichiraopen/1001?id=42");
		assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());
		// a timeline push opens this tab with the shop's timeline over it
		BaseFragmentActivity pushed = start(intentWith("key_push_type_", "minifav").putExtra("shopidfrompush", "1001"));
		assertEquals(3, pushed.getPageNumber());
		assertEquals("https://www.shufoo.net/t/miniwv/posts/shop/1001/pelriza/alliance",
				loaded(pushed.getSupportFragmentManager().findFragmentByTag("minichira")));

		// a flyer tapped before the page has handed its flyer list to the bridge: a data error
		assertTrue(link(home, "ecnavixshufoochirashiinfo://1001/5001"));
		assertEquals(app.getString(R.string.error_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// the page hands its flyer list to the bridge, then a flyer is tapped
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The flyer's publish window runs from a day before now to a day after, so it is current
		// whenever the test runs.
		String item = "{\"contentId\":\"5001\",\"title\":\"週末お買い得チラシ\",\"contentURI\":\"https://flyer.example/c/5001/\""
				+ ",\"publishStartTime\":\"" + df.format(new Date(System.currentTimeMillis() - 86400000L)) + "\""
				+ ",\"publishEndTime\":\"" + df.format(new Date(System.currentTimeMillis() + 86400000L)) + "\""
				+ ",\"shops\":{\"shop\":[{\"chirashiId\":\"7001\",\"id\":\"1001\",\"name\":\"フレッシュマート西新宿店\",\"categoryId\":\"1\"}]}}";
		// The JavaScript interface the page registered as android is called by reflection, the way
		// the page script would hand over its flyer list.
		Object bridge = shadowOf(home.webView).getJavascriptInterface("android");
		bridge.getClass().getMethod("finishjsongetapihome", String.class).invoke(bridge,
				"{\"chirashiContents\":{\"myArea\":{\"chirashiContent\":[" + item + "]},\"favorite\":{\"chirashiContent\":[]}}}");
		assertTrue(link(home, "ecnavixshufoochirashiinfo://1001/5001"));
		// The viewer starts asynchronously, so the test polls for a started intent that names a
		// component.
		assertTrue(runUntil(() -> {
			Intent i = shadowOf(act).peekNextStartedActivity();
			return i != null && i.getComponent() != null;
		}));
		Intent viewer = shadowOf(act).getNextStartedActivity();
		assertEquals("jp.pelriza.ecnavixshufoo.viewer.ViewerActivity", viewer.getComponent().getClassName());
		assertTrue(viewer.hasExtra("APIContents"));
		// The viewer receives the API contents and a flyer list of one entry, the flyer passed to
		// the bridge.
		assertEquals(1, ((java.util.List<?>) viewer.getSerializableExtra("chirashiList")).size());
	}

	// ---- job 16: Other tab ----

	@Test
	public void otherTab_pageLinksAndSettingRoutes() {
		BaseFragmentActivity act = start(intentWith("Activity", 99));
		// goEtc("othertop") switches to the Other page; clearing the started intents drops the
		// permission request so each link's intent is read next.
		act.goEtc("othertop");
		shadowOf(Looper.getMainLooper()).idle();
		OtherWebFragment other = page(act, OtherWebFragment.class);
		assertEquals("https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/other_android.html", loaded(other));
		shadowOf(act).clearNextStartedActivities();

		String[][] links = {
				{ "otherabout", "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/about/about_android.html" },
				{ "otherlicense", "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/license_android.html" },
				{ "otheragree", "https://pelriza.jp/app/chirashi/terms/" },
				{ "othercontact", "https://pelriza.jp/support/" },
				{ "otherprivacy", "https://pelriza.jp/app/chirashi/privacy/" } };
		for (String[] l : links) {
			assertTrue(link(other, "ecnavixshufoo://launch/?page=" + l[0]));
			Intent next = nextNonPermission(act);
			// Links open either the in-app web screen with web_url, or a VIEW intent whose data is
			// the URL.
			if (next.getComponent() != null) {
				assertEquals(WebControllerActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(l[1], next.getStringExtra("web_url"));
			} else {
				assertEquals(l[1], next.getDataString());
			}
		}
		// The settings link adds SettingFragment, found by its class name as tag.
		link(other, "ecnavixshufoo://launch/?page=othersetting");
		assertTrue(act.getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName()) != null);

		// key_url_ from a push or another page: the setting screen opens over the settings menu
		String[][] routes = { { "settoday", TodayDeliveryTimeActivity.class.getName() },
				{ "setmini", MiniChirashiSettingActivity.class.getName() }, { "setmyarea", MyAreaActivity.class.getName() } };
		for (String[] r : routes) {
			// A key_url_ setting route on start opens page 4, starts that setting screen and
			// leaves SettingFragment under it.
			BaseFragmentActivity host = start(intentWith("Activity", 99).putExtra("scheme", true).putExtra("key_url_", r[0]));
			assertEquals(4, host.getPageNumber());
			assertEquals(r[1], nextNonPermission(host).getComponent().getClassName());
			assertTrue(host.getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName()) != null);
		}
	}

	// ---- job 39: interstitial ad ----

	@Test
	public void interstitial_loadedOnMyPage_shownOnceOnFlyerTab() {
		BaseFragmentActivity act = start(null);
		InterstitialLogic ads = InterstitialLogic.getInstance();
		// My page, open after start, has already loaded an ad.
		assertTrue(ads.isAdLoaded());

		// held while another page is showing
		ads.showInterstitial(act, 2);
		assertFalse(adShowing());
		assertTrue(ads.isAdLoaded());

		// Switching to page 2 shows the held ad and consumes it.
		tap(act, R.id.fMenu2);
		assertTrue(adShowing());
		assertFalse(ads.isAdLoaded());
		ShadowDialog.getLatestDialog().dismiss();

		// shown once: no new ad without My page resuming
		tap(act, R.id.fMenu3);
		tap(act, R.id.fMenu2);
		assertFalse(adShowing());
	}
}
