/*
 * Robolectric tests for the points-site login, logout from settings, the DM list and DM pages,
 * built on WebPagesJobsTest's helpers for tabs, page loads, links and started Intents. A login is
 * simulated by putting the site's cookies into CookieManager and then loading the page that
 * follows the form; the app then keeps the login in LoginStatus and the encrypted store, which
 * logout clears again. DM screens are checked against LocalServer data sets that a test breaks by
 * setting "-" and restores with null, while point registration is checked through the pictures
 * added to the web root and the requests the server saw.
 */
package jp.pelriza.ecnavixshufoo;

import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.link;
import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.loaded;
import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.mainScreen;
import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.pageLoad;
import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.path;
import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.started;
import static jp.pelriza.ecnavixshufoo.WebPagesJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.CookieManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.pelriza.ecnavixshufoo.api.APIDMTPointRegister;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.DMListLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;
import localserver.LocalServer;

/** Jobs 36-38: points-site login, logout, DM list and DM point. */
public class LoginDmJobsTest extends AppTestBase {

	/**
	 * The URL the login activity is expected to load first.
	 */
	static final String LOGIN_PAGE = "https://pelriza.jp/app/chirashi/login/";

	static EncryptionManager store() {
		return EncryptionManager.getInstance(ShufooApp.getInstance());
	}

	/** The points site's login page, started from My page's login link. */
	static PELRIZALoginWebActivity loginFromMyPage(BaseFragmentActivity a) throws Exception {
		WebView w = tab(a, MyPageFragment.class).webView;
		pageLoad(w, loaded(w));
		assertTrue(link(w, "ecnavixshufooapp://login"));
		// The Intent is peeked, not taken, so it stays queued for started(a) when the result is
		// delivered later.
		return Robolectric.buildActivity(PELRIZALoginWebActivity.class, shadowOf(a).peekNextStartedActivity()).setup().get();
	}

	/** The site signs the user in: its two login cookies, then the page after the form. */
	static void signIn(PELRIZALoginWebActivity login) {
		// The user and session cookies are set before the page after the form loads, since that
		// load is when the app picks up the login.
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie("https://pelriza.jp", "chirashi_app_user_id=u1001; path=/");
		cookies.setCookie("https://pelriza.jp", "chirashi_app_session_id=s-1001-alpha; path=/");
		pageLoad(login.findViewById(R.id.baseWebview), "https://pelriza.jp/app/chirashi/login/complete");
	}

	// ---- job 36: login ----

	@Test
	public void loginStoresTheSiteCookiesAndMyPageShowsThePoints() throws Exception {
		BaseFragmentActivity a = mainScreen(9);
		PELRIZALoginWebActivity login = loginFromMyPage(a);
		WebView w = login.findViewById(R.id.baseWebview);
		assertEquals(LOGIN_PAGE, loaded(w));
		// The login page goes out with the app's header and user-agent suffix.
		assertEquals("ECNAVIxShufoo", shadowOf(w).getLastAdditionalHttpHeaders().get("X-ECNSH-Application"));
		assertTrue(w.getSettings().getUserAgentString().endsWith(" ECNAVIxShufoo"));

		// the form page itself is no login yet
		pageLoad(w, LOGIN_PAGE);
		assertFalse(login.isFinishing());
		assertFalse(LoginStatus.getInstance().hasDone(login));

		// The key cookie is set separately so the test can check that it reaches the encrypted
		// store.
		CookieManager.getInstance().setCookie("https://pelriza.jp", "chirashi_app_key=k-1001-alpha; path=/");
		signIn(login);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(LoginStatus.getInstance().hasDone(login));
		assertEquals("u1001", LoginStatus.getInstance().getCoid(login));
		assertEquals("k-1001-alpha", store().getDecryptString(Constants.KEY_CHIRASHI_APP_KEY, ""));
		assertEquals("s-1001-alpha", store().getDecryptString(Constants.KEY_CHIRASHI_APP_SESSION_ID, ""));

		// My page gets the result, asks for the balance with the stored credentials and shows it
		shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, null);
		WebView myPage = tab(a, MyPageFragment.class).webView;
		assertTrue(runUntil(() -> String.valueOf(loaded(myPage)).contains("top_android.html?point=120")));
		assertEquals("u1001", LocalServer.lastRequest(path(Constants.SERVER_POINT_BALANCE)).get("user_id"));
	}

	@Test
	public void storedCredentialsAreEncryptedAndReadBack() {
		// The value is stored encrypted in the default shared preferences under the same key, so
		// the raw text must not contain it.
		store().putEncryptString("key_test_", "s-1001-alpha");
		String raw = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ShufooApp.getInstance())
				.getString("key_test_", null);
		assertNotNull(raw);
		assertFalse(raw.contains("s-1001-alpha"));
		assertEquals("s-1001-alpha", store().getDecryptString("key_test_", "none"));
		// A missing key returns the given default.
		assertEquals("none", store().getDecryptString("key_missing_", "none"));
	}

	// ---- job 37: logout from the settings screen ----

	@Test
	public void logoutRemovesTheLoginCookiesAndStoredCredentials() throws Exception {
		BaseFragmentActivity a = mainScreen(9);
		signIn(loginFromMyPage(a));
		assertTrue(LoginStatus.getInstance().hasDone(a));

		a.callSettingFragment();
		// The pending transaction is executed so the settings fragment can be found by its tag.
		a.getSupportFragmentManager().executePendingTransactions();
		SettingFragment settings = (SettingFragment) a.getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName());
		settings.getView().findViewById(R.id.layoutLogout).performClick();
		// Logout asks for confirmation; the positive button confirms it and the idle runs what the
		// click queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(LoginStatus.getInstance().hasDone(a));
		assertEquals("", LoginStatus.getInstance().getCoid(a));
		assertEquals("", store().getDecryptString(Constants.KEY_CHIRASHI_APP_KEY, ""));
		// Every cookie with the chirashi_app_ prefix must be gone, and the screen is back on page
		// 0.
		assertFalse(String.valueOf(CookieManager.getInstance().getCookie("https://pelriza.jp")).contains("chirashi_app_"));
		assertEquals(0, a.getPageNumber());
	}

	// ---- job 38: DM list and DM point ----

	/** The list row the adapter makes for a DM. */
	static View row(ListView list, String dmId) {
		// Rows are built afresh with no recycled view, and the first whose tag is the DM with that
		// id is returned, or null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v.getTag() != null && dmId.equals(((DMListLogic.DM) v.getTag()).id)) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void dmListRefusesEndedDmsAndOpensOneWhosePageEarnsItsPoint() throws Exception {
		logIn();
		// With the list unavailable, the reload panel must show.
		LocalServer.setData("dms.json", "-"); // the list cannot be had: the reload panel
		ActivityController<DMIndexActivity> screen = Robolectric.buildActivity(DMIndexActivity.class).setup();
		DMIndexActivity a = screen.get();
		View reload = a.findViewById(R.id.dmErrorLayout);
		assertTrue(runUntil(() -> reload.getVisibility() == View.VISIBLE));
		// The turn before any list exists checks that the change does not break the later reload.
		turn(screen); // the device turns before any list has come
		LocalServer.setData("dms.json", null);
		reload.findViewById(R.id.dmReload).performClick();
		ListView list = a.findViewById(R.id.dmListView);
		assertTrue(runUntil(() -> list.getAdapter() != null));
		turn(screen); // and again with the list shown: the rows are laid out anew
		assertEquals(View.GONE, reload.getVisibility());
		// The list request carries the logged-in user's id.
		assertEquals("u1001", LocalServer.lastRequest(path(Constants.SERVER_DM_LIST)).get("cooperationId"));
		assertEquals("新商品のご案内", ((TextView) row(list, "9002").findViewById(R.id.dmTitleTextView)).getText().toString());
		// DM 9004 has not started yet, so the adapter makes no row for it.
		assertNull(row(list, "9004")); // not started yet

		// An ended DM only gets the ended dialog and starts nothing.
		row(list, "9003").performClick();
		assertEquals(a.getString(R.string.dm_publish_ended_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).peekNextStartedActivity());

		// an unread letter opens after its animation
		row(list, "9001").performClick();
		assertTrue(runUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent open = started(a);
		assertEquals("9001", open.getStringExtra("key_dmid_"));
		// The Intent also carries the list's DM ids joined by underscores, in list order.
		assertTrue(String.valueOf(open.getStringExtra("key_dmid_array_")).startsWith("9002_9001_9003"));
		// once read, it opens again from the list with the short animation
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
		row(list, "9001").performClick();
		assertTrue(runUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		assertEquals("9001", started(a).getStringExtra("key_dmid_"));
		DMWebView dm = Robolectric.buildActivity(DMWebView.class, open).setup().get();
		WebView w = dm.findViewById(R.id.baseWebview);
		// The DM page URL carries the coid, the SUID and the DM id.
		assertEquals("https://flyer.example/t/allianceapp/edm/9001/?coid=u1001&suid=" + Common.getSUID(dm) + "&dmid=9001", loaded(w));
		// the page finishing keeps the login, and with the login cookie the screen too
		pageLoad(w, loaded(w));
		assertTrue(LoginStatus.getInstance().hasDone(dm));
		CookieManager.getInstance().setCookie(loaded(w), "chirashi_app_user_id=u1001");
		pageLoad(w, loaded(w));
		assertFalse(dm.isFinishing());

		// the page's point link registers the DM's point once (the "point get" picture shows)
		assertEquals(R.drawable.pelriza_point_get, pointPicture(dm, w));
		Map<String, String> sent = LocalServer.lastRequest(path(Constants.SERVER_DM_REGISTER));
		assertEquals("9001", sent.get("dmId"));
		assertEquals("u1001", sent.get("cooperationId"));
		assertTrue(link(w, "ecnavixshufoodmpoint://"));
		// A second point link sends no new request, so exactly one reached the server.
		assertEquals(1, LocalServer.requests(path(Constants.SERVER_DM_REGISTER)).size());

		// DM pages stay inside, other links go to the browser
		assertFalse(link(w, "https://flyer.example/t/allianceapp/edm/9001/detail.html"));
		assertTrue(link(w, "https://www.example.com/shop"));
		assertEquals("https://www.example.com/shop", started(dm).getDataString());
	}

	@Test
	public void dmPointRegisterAnswersAgainAfterAFailedRequest() {
		logIn();
		Exception[] heard = new Exception[1];
		int[] answers = { 0 };
		// The callback records the latest exception and counts answers, so each start can be
		// waited on in turn.
		APIDMTPointRegister register = new APIDMTPointRegister((api, e) -> {
			heard[0] = e;
			answers[0]++;
		});
		// Setting "-" on dms.json makes the register request fail as well.
		LocalServer.setData("dms.json", "-"); // the server fails once
		register.start("9001", ShufooApp.getInstance());
		assertTrue(runUntil(() -> answers[0] == 1));
		assertNotNull(heard[0]);
		LocalServer.setData("dms.json", null);
		register.start("9001", ShufooApp.getInstance());
		assertTrue(runUntil(() -> answers[0] == 2));
		// After the data is restored the same object answers again, with no exception and an OK
		// status.
		assertNull(heard[0]);
		assertEquals("OK", register.mResponseStatus);
	}

	/** The device turns; the DM list handles the change itself (configChanges in the manifest). */
	static void turn(ActivityController<DMIndexActivity> screen) {
		// The current configuration is copied so only the orientation differs, and it is flipped
		// whichever way it stood.
		Configuration c = new Configuration(screen.get().getResources().getConfiguration());
		c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
		screen.configurationChange(c);
	}

	/** The picture DMWebView puts up after the page's point link. */
	static int pointPicture(DMWebView dm, WebView w) {
		List<ImageView> shown = new ArrayList<>();
		((ViewGroup) dm.findViewById(R.id.baseWebRoot)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				shown.add((ImageView) child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// The point link must be handled, and the picture is then waited for.
		assertTrue(link(w, "ecnavixshufoodmpoint://"));
		assertTrue(runUntil(() -> !shown.isEmpty()));
		return shadowOf(shown.get(0).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dmPageWithoutLoginAndOffline() {
		// The Intent is built directly, without logIn, so the not-login picture is expected.
		Intent open = new Intent(ShufooApp.getInstance(), DMWebView.class)
				.putExtra("key_simple_web_url_", "https://flyer.example/t/allianceapp/edm/9002/").putExtra("key_dmid_", "9002");
		DMWebView dm = Robolectric.buildActivity(DMWebView.class, open).setup().get();
		WebView w = dm.findViewById(R.id.baseWebview);
		assertEquals(R.drawable.pelriza_point_notlogin, pointPicture(dm, w));

		// a page that cannot load: the error page, whose reload link opens the DM again
		WebPagesJobsTest.client(w).onReceivedError(w, WebPagesJobsTest.request(loaded(w)), WebPagesJobsTest.OFFLINE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WebPagesJobsTest.ERROR_PAGE, loaded(w));
		pageLoad(w, WebPagesJobsTest.ERROR_PAGE);
		// The reload link starts the DM screen again with the same id and finishes this one.
		assertTrue(link(w, "reload://"));
		assertEquals("9002", started(dm).getStringExtra("key_dmid_"));
		assertTrue(dm.isFinishing());
	}
}
