/*
 * Robolectric tests of favourite shops against LocalServer: adding and deleting them from the
 * flyer page, the favourites cookie's encoding, the page's add rules, reordering and deleting in
 * the editing list, and adding by shop id. Helpers write FavoriteTable rows directly and read shop
 * names back by SQL, so the checks don't depend on the UI. flyerPage opens the page and reports
 * its start by hand, and jsCalled waits for the app's JavaScript reply. Each test starts from
 * AppTestBase's reset state.
 */
package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.helper.CookieHelper;
import localserver.LocalServer;

/** Jobs 26 (add/remove a favourite from a page) and 27 (manage favourites). */
public class FavoriteJobsTest extends AppTestBase {

	/**
	 * The tests count LocalServer requests to this path to tell whether the app looked up a shop.
	 */
	private static final String SHOP_API = "/api/smartphone/shopDetailXML.php";

	/**
	 * Writes one row per id with the name "shop <id>", in argument order; manageFavourites expects
	 * the last id inserted to list first.
	 */
	static void favorite(String... ids) {
		for (String id : ids) {
			FavoriteDao dao = new FavoriteDao("test");
			dao.shopId_ = id;
			dao.shopName_ = "shop " + id;
			dao.insert(ShufooApp.getInstance());
		}
	}

	/**
	 * Returns null when the shop has no row.
	 */
	static String nameOf(String shopId) {
		Cursor c = ShufooDBAccessor.getReadableDatabase().rawQuery(
				"SELECT shopName_ FROM FavoriteTable WHERE shopId_ = ?", new String[] { shopId });
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	/** The flyer tab's page, loaded as the tab loads it (page start reported to its WebViewClient). */
	static ChirashiWebFragment flyerPage() {
		// The My Area is saved before the activity is built; its coordinates match the
		// deliveryChirashi query in pageAddRules.
		MyArea area = new MyArea();
		area.setLat(35.6895);
		area.setLng(139.6917);
		area.setZipCode("1600023");
		new MyAreaDao().updateMyArea(ShufooApp.getInstance(), area);
		BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class,
				new Intent(ShufooApp.getInstance(), BaseFragmentActivity.class).putExtra("Activity", 11)).setup().get();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChirashiWebFragment) {
				WebView web = ((ChirashiWebFragment) f).webView;
				// The shadow WebView only records loaded URLs, so the page start is reported to
				// the client by hand, using the last URL loaded.
				shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
				return (ChirashiWebFragment) f;
			}
		}
		// Callers use the result directly, without a null check.
		return null;
	}

	/**
	 * The app answers the page by loading a javascript: URL, so the check passes once the last
	 * loaded URL equals js, within runUntil's 10 s limit.
	 */
	static boolean jsCalled(WebView web, String js) {
		return runUntil(() -> js.equals(shadowOf(web).getLastLoadedUrl()));
	}

	static String favCookie() {
		// The cookie header has the form "a=x; b=y". The value after the prefix is returned, which
		// is "" once the list is emptied, and null if there is no such cookie.
		for (String c : CookieManager.getInstance().getCookie("https://www.shufoo.net/").split("; ")) {
			if (c.startsWith("appfavshops=")) {
				return c.substring("appfavshops=".length());
			}
		}
		return null;
	}

	@Test
	public void addAndRemoveFavouriteFromPage() {
		WebView web = flyerPage().webView;
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A true result means the app handles the custom scheme itself; the stored name comes from
		// the server's data set.
		assertTrue(client.shouldOverrideUrlLoading(web, request("ecnavixshufooshopfav://1001")));
		assertTrue(jsCalled(web, "javascript:shufooshopfavadd(1001);"));
		assertEquals("フレッシュマート西新宿店", nameOf("1001"));
		assertEquals("1001", favCookie());

		// Deleting removes the row and leaves the cookie present but empty.
		assertTrue(client.shouldOverrideUrlLoading(web, request("ecnavixshufooshopfavdel://1001")));
		assertTrue(jsCalled(web, "javascript:shufooshopfavdel(1001);"));
		assertEquals(0, FavoriteDao.count());
		assertEquals("", favCookie());
	}

	/** The cookie's list is kept encoded: an entry with spaces or Japanese text is added once and deleted by its plain form. */
	@Test
	public void cookieListEntriesInPlainForm() {
		CookieHelper.setFavoriteShop(Arrays.asList("1001"));
		CookieHelper.addFavoriteShop("1002 新宿店");
		// A second add of the same plain entry changes nothing. Example: "1001|1002 新宿店"
		// form-encoded gives %7C for the bar, + for the space and UTF-8 percent bytes for the
		// kanji, as asserted.
		CookieHelper.addFavoriteShop("1002 新宿店");
		assertEquals("1001%7C1002+%E6%96%B0%E5%AE%BF%E5%BA%97", favCookie());
		// The plain form is matched against the decoded entries, so only "1001" remains.
		CookieHelper.deleteFavoriteShop("1002 新宿店");
		assertEquals("1001", favCookie());
	}

	@Test
	public void pageAddRules() throws Exception {
		ChirashiWebFragment page = flyerPage();
		WebView web = page.webView;
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A shop on the list the page handed over through the bridge is added with the list's data, without a lookup.
		String json = new OkHttpClient().newCall(new Request.Builder().url(
				"https://www.shufoo.net/api/deliveryChirashi.php?responseFormat=json&lat=35.6895&lng=139.6917").build())
				.execute().body().string();
		((ShufooBaseWebFragment.JsRelay) shadowOf(web).getJavascriptInterface("android")).finishjsongetapi(json);
		// Shop 1002 is on the list handed over above, so its name should come from that list.
		client.shouldOverrideUrlLoading(web, request("ecnavixshufooshopfav://1002"));
		assertTrue(jsCalled(web, "javascript:shufooshopfavadd(1002);"));
		assertEquals("ドラッグひかり新宿店", nameOf("1002"));
		// An empty request list proves the name didn't come from a shop lookup.
		assertTrue(LocalServer.requests(SHOP_API).isEmpty());

		// A shop already a favourite is not added again.
		client.shouldOverrideUrlLoading(web, request("ecnavixshufooshopfav://1002"));
		// A duplicate sends no JavaScript reply, so the main looper is idled directly instead of
		// waiting with jsCalled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, FavoriteDao.count());
		assertTrue(LocalServer.requests(SHOP_API).isEmpty());

		// With 100 favourites, the 101st is refused with a dialog.
		for (int i = 1; i < 100; i++) {
			// 99 rows plus 1002 make 100 favourites, so 1001 below is the 101st.
			favorite("x" + i);
		}
		client.shouldOverrideUrlLoading(web, request("ecnavixshufooshopfav://1001"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("登録上限の100件"));
		// 1001 still reports as insertable after the refusal.
		assertTrue(FavoriteDao.canInsert("1001"));
	}

	/**
	 * Sends a down on row from, then a move and an up on row to, all at the same x and the same
	 * time, at the middle height of each row; the looper is then idled so the list applies the
	 * move.
	 */
	static void drag(ListView list, int from, int to, float x) {
		long t = SystemClock.uptimeMillis();
		View a = list.getChildAt(from), b = list.getChildAt(to);
		for (Object[] step : new Object[][] { { MotionEvent.ACTION_DOWN, a }, { MotionEvent.ACTION_MOVE, b },
				{ MotionEvent.ACTION_UP, b } }) {
			View row = (View) step[1];
			MotionEvent e = MotionEvent.obtain(t, t, (Integer) step[0], x, row.getTop() + row.getHeight() / 2f, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void manageFavourites() {
		favorite("1001", "1002", "2001");
		FavoriteEditingActivity activity = Robolectric.buildActivity(FavoriteEditingActivity.class).setup().visible().get();
		ListView list = activity.findViewById(android.R.id.list);
		// newest first
		assertTrue(texts(list).startsWith("shop 2001\n"));

		// Dragging by the row body moves nothing; by the handle (right 48dp) it moves the row and keeps the order.
		drag(list, 0, 2, 10);
		// x = 10 lands on the row body, so the order from the seeding (2001, 1002, 1001) is
		// unchanged.
		assertEquals(Arrays.asList("2001", "1002", "1001"), FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());
		// width − 10 falls inside the right 48dp handle. Moving row 0 to position 2 gives 1002,
		// 1001, 2001.
		drag(list, 0, 2, list.getWidth() - 10);
		assertEquals(Arrays.asList("1002", "1001", "2001"), FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());
		assertTrue(texts(list).startsWith("shop 1002\n"));

		// After the drag, row 1 is shop 1001.
		list.getChildAt(1).findViewById(R.id.buttonFavoriteDelete).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1002", "2001"), FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());
		assertFalse(texts(list).contains("shop 1001"));

		// Closing reports RESULT_OK with FavData set to true.
		activity.findViewById(R.id.titleBarSettingsClose).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("FavData", false));

		// the shop-news setting link
		FavoriteEditingActivity again = Robolectric.buildActivity(FavoriteEditingActivity.class).setup().get();
		// A second activity is built without visible() just to check the link's target.
		again.findViewById(R.id.favLinkText).performClick();
		assertEquals(FavoriteShopSettingActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The "shopid" extra makes the activity look up that shop and add it.
	 */
	static FavoriteEditingActivity addByShopId(String shopId) {
		return Robolectric.buildActivity(FavoriteEditingActivity.class,
				new Intent(ShufooApp.getInstance(), FavoriteEditingActivity.class).putExtra("shopid", shopId)).setup().get();
	}

	@Test
	public void addByShopIdAndItsRules() {
		favorite("1001");
		FavoriteEditingActivity activity = addByShopId("1002");
		// The lookup runs on a worker thread, so the test waits for the insert and then idles the
		// looper so the list refreshes.
		assertTrue(runUntil(() -> FavoriteDao.count() == 2));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(texts(activity.findViewById(android.R.id.list)).startsWith("ドラッグひかり新宿店\n"));
		assertEquals("1002", LocalServer.lastRequest(SHOP_API).get("shopId"));

		// already a favourite / unknown shop / limit reached: a dialog and no insert
		String[][] cases = { { "1002", "すでに追加されています。" }, { "9999", "店舗が見つかりませんでした" },
				{ "1003", "登録上限の100件" } };
		for (String[] c : cases) {
			if (c[0].equals("1003")) {
				// x2 to x99 add 98 rows; with 1001 and 1002 that makes 100.
				for (int i = 2; i < 100; i++) {
					favorite("x" + i);
				}
			}
			// The count is taken before each case so the wait requires a new lookup; each refusal
			// happens after a request to the server.
			int requests = LocalServer.requests(SHOP_API).size();
			addByShopId(c[0]);
			assertTrue(runUntil(() -> LocalServer.requests(SHOP_API).size() > requests
					&& ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(c[1])));
		}
		// None of the three refusals inserted a row.
		assertEquals(100, FavoriteDao.count());
		assertTrue(FavoriteDao.canInsert("1003"));
	}
}
