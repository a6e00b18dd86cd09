/*
 * Robolectric tests that drive the flyer flow against LocalServer. The home screen's flyer tab is
 * handed a JSON list through its web fragment's JavaScript bridge. A custom-scheme link tap then
 * starts ViewerActivity, and each test builds that activity from the captured Intent and works its
 * footer, book taps, drags, same-shop strip and shop-info page. openFromList sets the shared field
 * home and must run before viewer, which needs the Intent it returns. Several tests rewrite the
 * server's flyers.json text with LocalServer.setData and restore it by passing null, while
 * runUntil's boolean result is asserted wherever an asynchronous load has to finish first.
 */
package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.HistoryDao;
import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.entities.Chirashi;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.ThumbLoader;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;
import lib.asp.shufoo.net.viewer.ChirashiContainerView;
import localserver.LocalServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Jobs 21-25: opening a flyer, the flyer viewer, its view log and point, and the shop detail. */
public class FlyerJobsTest extends AppTestBase {

	/**
	 * The home activity built by the latest openFromList call; job 21 reads its strings to check
	 * the invalid-flyer dialog, so it is only meaningful after openFromList.
	 */
	BaseFragmentActivity home;

	static String get(String url) throws Exception {
		// Blocking fetch on the calling thread with a new client each call, returning the body
		// text; tests use it to get the same list JSON a page would hand to the app.
		return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
	}

	/** A page of the fragment hands its list to the app (JS bridge), then the user taps a link on it. */
	static void page(ShufooBaseWebFragment f, String listMethod, String list, String url) throws Exception {
		// The shadow gives access to the bridge objects the fragment registered, its WebViewClient
		// and the last URL it loaded.
		ShadowWebView web = shadowOf(f.webView);
		if (list != null) {
			// The bridge object is looked up under the name "android" and its list method is
			// called by reflection, so listMethod must name a public method taking one String or
			// getMethod throws.
			Object relay = web.getJavascriptInterface("android");
			relay.getClass().getMethod(listMethod, String.class).invoke(relay, list);
		}
		// onPageStarted runs first, at the URL the fragment last loaded, so the client sees a page
		// in progress before the link arrives.
		web.getWebViewClient().onPageStarted(f.webView, web.getLastLoadedUrl(), null);
		// The link goes through shouldOverrideUrlLoading, where the app's scheme handling acts;
		// the boolean it returns is ignored here.
		web.getWebViewClient().shouldOverrideUrlLoading(f.webView, request(url));
	}

	/** The flyer tab (My Area in Nishi-Shinjuku): the page's flyer list, then a tap on a flyer; returns what opened. */
	Intent openFromList(String shopId, String contentId) throws Exception {
		// The coordinates match the My Area stored by the overload below, so the delivery list and
		// the stored area describe the same place.
		return openFromList(get("https://www.shufoo.net/api/deliveryChirashi.php?responseFormat=json&lat=35.6896&lng=139.6921"),
				shopId, contentId);
	}

	Intent openFromList(String list, String shopId, String contentId) throws Exception {
		// A stored My Area is written before the home screen is built, so the flyer tab has an
		// area to work from when it starts.
		MyArea area = new MyArea();
		area.setLat(35.6896);
		area.setLng(139.6921);
		area.setZipCode("160-0023");
		new MyAreaDao().updateMyArea(ShufooApp.getInstance(), area);
		// Location permissions are granted up front so the home screen is not held back asking for
		// them.
		shadowOf(ShufooApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// setup() runs the lifecycle through to resumed, so the fragments exist when the loop
		// below looks for them.
		home = Robolectric.buildActivity(BaseFragmentActivity.class, new Intent().putExtra("Activity", 11)).setup().get();
		// Every ChirashiWebFragment among the attached fragments gets the list and the tap; if
		// none is attached, nothing is tapped and runUntil waits in vain.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChirashiWebFragment) {
				page((ShufooBaseWebFragment) f, "finishjsongetapi", list, "ecnavixshufoochirashiinfo://" + shopId + "/" + contentId);
			}
		}
		// Either outcome ends the wait, since a flyer that cannot be shown puts up a dialog
		// instead of starting the viewer; the wait's result is deliberately not asserted.
		runUntil(() -> shadowOf(home).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		// getNextStartedActivity takes the Intent off the queue and returns null when only the
		// dialog came up, which job 21 asserts for content 5004.
		return shadowOf(home).getNextStartedActivity();
	}

	static ViewerActivity viewer(Intent intent) {
		// setup() does not report window focus, so focus is reported by hand before any test uses
		// the viewer.
		ViewerActivity v = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		v.onWindowFocusChanged(true);
		return v;
	}

	static ViewGroup root(Activity a) {
		return a.findViewById(R.id.viewerRoot);
	}

	static ChirashiContainerView container(Activity a) {
		// Only direct children of viewerRoot are scanned; the assert fails the test if two
		// containers sit there at once, and null comes back when there is none.
		ChirashiContainerView found = null;
		for (int i = 0; i < root(a).getChildCount(); i++) {
			if (root(a).getChildAt(i) instanceof ChirashiContainerView) {
				assertNull("one container on screen", found);
				found = (ChirashiContainerView) root(a).getChildAt(i);
			}
		}
		return found;
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.titleBarTextView)).getText().toString();
	}

	static String footer(Activity a) {
		return ((TextView) a.findViewById(R.id.footerTextView)).getText().toString();
	}

	/** A tap on the flyer at a point of the book (page 0 at the book origin). */
	static boolean tapBook(Activity a, float bx, float by) {
		// Book coordinates are scaled and offset into screen space: with the container at x 10 and
		// scale 0.5, bx 100 gives 10 + 100 * 0.5 = 60.
		ChirashiContainerView c = container(a);
		long t = SystemClock.uptimeMillis();
		// The activity's single-tap handler is called directly rather than dispatched, and its
		// result (true when a link was hit, going by viewerLinks) is returned.
		return ((ViewerActivity) a).onChirashiSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
				c.getX() + bx * c.getScale(), c.getY() + by * c.getScale(), 0));
	}

	static void touch(Activity a) {
		long t = SystemClock.uptimeMillis();
		// An ACTION_DOWN at (100, 100) in container coordinates; the point tests use it as the
		// first touch on the flyer.
		container(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	static int drawableOf(View v) {
		// Reads the resource id the ImageView's drawable was created from, so it only works for an
		// ImageView whose drawable came from a resource.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	// ---- job 21 ----

	@Test
	@SuppressWarnings("unchecked")
	public void openFlyerFromList() throws Exception {
		Intent i = openFromList("1001", "5002");
		assertEquals(ViewerActivity.class.getName(), i.getComponent().getClassName());
		APIContents contents = (APIContents) i.getSerializableExtra("APIContents");
		// Content 5002 of shop 1001 resolves to flyer id 7003, with four pages in all.
		assertEquals("7003", contents.chirashi_.id_);
		assertEquals(4, contents.getTotalPages());
		ArrayList<Chirashi> list = (ArrayList<Chirashi>) i.getSerializableExtra("chirashiList");
		assertEquals(4, list.size());
		// chirashiIndex_ is the tapped flyer's position in the list handed over, so it must point
		// back at content 5002.
		assertEquals("5002", list.get(contents.chirashi_.chirashiIndex_).contentId_);

		// a list of flyers by id (e.g. the history) goes to the viewer as it is
		i = openFromList(get("https://www.shufoo.net/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=7001,7003"),
				"1001", "5002");
		list = (ArrayList<Chirashi>) i.getSerializableExtra("chirashiList");
		assertEquals(Arrays.asList("7001", "7003"), Arrays.asList(list.get(0).id_, list.get(1).id_));
		assertEquals(1, ((APIContents) i.getSerializableExtra("APIContents")).chirashi_.chirashiIndex_);

		// a flyer whose publication starts tomorrow: the "invalid" dialog, no viewer
		assertNull(openFromList("1001", "5004"));
		assertEquals(home.getString(R.string.message_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- job 22 ----

	@Test
	public void openFlyerByShopAndContentId() throws Exception {
		Activity caller = Robolectric.setupActivity(Activity.class);
		// The viewer is started from a plain activity by shop and content id, with no list page
		// involved.
		new ShopInfoOrViewer().callViewer(caller, "1001", "5001", false, false);
		assertTrue(runUntil(() -> shadowOf(caller).peekNextStartedActivity() != null));
		Intent i = shadowOf(caller).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("5001", ((APIContents) i.getSerializableExtra("APIContents")).chirashi_.contentId_);
		assertEquals(37, i.getIntExtra("SearchType", 0));

		// shop 1003 has no flyer on now: its shop info instead
		new ShopInfoOrViewer().callViewer(caller, "1003", null, false, false);
		assertTrue(runUntil(() -> shadowOf(caller).peekNextStartedActivity() != null));
		i = shadowOf(caller).getNextStartedActivity();
		assertEquals(BaseFragmentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(4, i.getIntExtra("Activity", 0));
		assertEquals("1003", i.getStringExtra("shopid"));
	}

	// ---- job 23 ----

	@Test
	public void flyerViewer() throws Exception {
		ViewerActivity v = viewer(openFromList("1001", "5002"));
		assertTrue(title(v).contains("フレッシュマート西新宿店"));
		// The footer counts spreads, not pages: 4 pages in style 3 give a cover alone, then pages
		// 1-2, then page 3, so 3 spreads.
		assertEquals("1 / 3", footer(v));
		// Waits until the viewer's first tile request for content 5002 has reached the server.
		assertTrue(runUntil(() -> !LocalServer.requests("/c/5002/index/img/0_100_0.jpg").isEmpty()));

		v.findViewById(R.id.footerNextButton).performClick();
		assertEquals("2 / 3", footer(v));
		assertNotNull(container(v));

		v.findViewById(R.id.footerFavButton).performClick();
		// The favourite is stored asynchronously; canInsert turns false once shop 1001 is saved.
		assertTrue(runUntil(() -> !FavoriteDao.canInsert("1001")));
		assertEquals(R.drawable.s03_chirashi_star_on, drawableOf(v.findViewById(R.id.footerFavButton)));

		// Closing finishes the viewer with a result listing the shops made favourites in this
		// session and the flyer last shown.
		v.findViewById(R.id.titleBarCloseButton).performClick();
		assertTrue(v.isFinishing());
		Intent result = shadowOf(v).getResultIntent();
		assertEquals(Arrays.asList("1001"), new ArrayList<>((java.util.Collection<?>) result.getSerializableExtra("added_favs_")));
		assertEquals("7003", result.getStringExtra("showed_id_"));
	}

	@Test
	public void viewerLinks() throws Exception {
		ViewerActivity v = viewer(openFromList("1001", "5001"));
		// Book point (20, 20) lies outside every link, so the handler returns false.
		assertFalse(tapBook(v, 20, 20)); // outside any link: toggles the rim
		// Book point (100, 100) hits page 0's link, whose confirm dialog must be accepted before
		// the browser Intent is started.
		assertTrue(tapBook(v, 100, 100));
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("ブラウザを起動します", d.getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work queued by the button click runs before the started
		// activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("https://www.flyer-site.example/sale/5001.html", shadowOf(v).getNextStartedActivity().getDataString());

		// 5001 opens to the right: the front/back control turns to page 1 with its tel link
		v.findViewById(R.id.footerOmoteUraButton).performClick();
		assertTrue(tapBook(v, 400, 720));
		assertEquals("こちらの番号に発信しますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("0312345678", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- job 24 ----

	static final String POINT = "/t/allianceapp/pelriza/chirashiUserPoint.php";

	/** Records the point animations put on the viewer (their drawables). */
	static List<Integer> pointAnimations(Activity a) {
		// The listener replaces any hierarchy listener already on viewerRoot, and the returned
		// list fills as views are added after this call.
		List<Integer> shown = new ArrayList<>();
		root(a).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				// Only ImageViews with no id are counted, which keeps views laid out from
				// resources with ids out of the record.
				if (child instanceof ImageView && child.getId() == View.NO_ID) {
					shown.add(drawableOf(child));
				}
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		return shown;
	}

	@Test
	public void viewLogAndDailyPoint() throws Exception {
		logIn();
		Intent i = openFromList("1001", "5002");
		ViewerActivity v = viewer(i);
		List<Integer> shown = pointAnimations(v);
		touch(v);
		// Both the point picture and the view log are asynchronous, so the test waits for both.
		assertTrue(runUntil(() -> shown.size() > 0 && LocalServer.lastRequest("/log/s.gif") != null));
		assertEquals(Arrays.asList(R.drawable.pelriza_point_get), shown);
		// The point request carries the user id that logIn set up.
		assertEquals("u1001", LocalServer.lastRequest(POINT).get("user_id"));
		Map<String, String> log = LocalServer.lastRequest("/log/s.gif");
		assertEquals("1001", log.get("shopid"));
		assertEquals("5002", log.get("cid"));
		assertEquals("u1001", log.get("coid"));

		// once a day: the next view asks nothing; had the slot's point been given elsewhere (409), nothing shows
		ViewerActivity again = viewer(i);
		touch(again);
		// Removing the stored last point date lets the third viewer ask again; that second request
		// is expected to be refused, so no picture and no toast follow.
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(again).edit().remove("key_lastPointGetDate_").commit();
		ViewerActivity third = viewer(i);
		List<Integer> none = pointAnimations(third);
		touch(third);
		// Two requests in all: the first viewer's and the third's.
		assertTrue(runUntil(() -> LocalServer.requests(POINT).size() == 2));
		// This wait is expected to run out; it gives a late picture the chance to appear before
		// emptiness is asserted.
		runUntil(() -> none.size() > 0);
		assertTrue(none.isEmpty());
		assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount());
	}

	/** A point registration that fails with no message (e.g. a dropped connection) shows the general error. */
	@Test
	public void pointFailureWithoutMessage() throws Exception {
		ViewerActivity v = viewer(openFromList("1001", "5002"));
		// An IOException with a null value is fed straight to the callback to reach the no-message
		// branch.
		v.endAPIPointRegister(new java.io.IOException(), null);
		assertEquals(v.getString(R.string.point_get_error_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyPointNotLoggedIn() throws Exception {
		// Without logIn, the not-login picture shows and no point request is sent, though the view
		// log still goes out.
		ViewerActivity v = viewer(openFromList("1001", "5002"));
		List<Integer> shown = pointAnimations(v);
		touch(v);
		assertTrue(runUntil(() -> shown.size() > 0 && LocalServer.lastRequest("/log/s.gif") != null));
		assertEquals(Arrays.asList(R.drawable.pelriza_point_notlogin), shown);
		assertNull(LocalServer.lastRequest(POINT));
		assertEquals("0", LocalServer.lastRequest("/log/s.gif").get("fav"));
	}

	// ---- job 25 ----

	ViewerActivity viewerByShopId(String shopId, String contentId) throws Exception {
		// Mirrors job 22's start by shop and content id, then builds the viewer from the Intent
		// that was started.
		Activity caller = Robolectric.setupActivity(Activity.class);
		new ShopInfoOrViewer().callViewer(caller, shopId, contentId, false, false);
		assertTrue(runUntil(() -> shadowOf(caller).peekNextStartedActivity() != null));
		return viewer(shadowOf(caller).getNextStartedActivity());
	}

	static ShopInfoWebFragment shopInfo(ViewerActivity v) {
		// The click commits a fragment transaction, so the looper is idled before the fragment is
		// looked up by its class-name tag.
		v.findViewById(R.id.titleBarToShopInfo).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ShopInfoWebFragment) v.getSupportFragmentManager().findFragmentByTag(ShopInfoWebFragment.class.getName());
	}

	@Test
	public void shopDetail() throws Exception {
		ViewerActivity v = viewerByShopId("1001", "5002");
		ShopInfoWebFragment shop = shopInfo(v);
		assertTrue(shadowOf(shop.webView).getLastLoadedUrl().endsWith("/shop_info/?shopId=1001&allianceId=pelriza"));

		// Passing no list method makes page only start the page and tap the link.
		page(shop, null, null, "ecnavixshufooshopfav://1001");
		assertTrue(runUntil(() -> !FavoriteDao.canInsert("1001")));
		page(shop, null, null, "native://addressopen/35.6896,139.6921");
		// The address link becomes a geo Intent centred on the same point with zoom 17.
		assertEquals("geo:35.6896,139.6921?q=35.6896,139.6921&z=17", shadowOf(v).getNextStartedActivity().getDataString());

		// back to the flyer: the favourite added on the page shows on the star
		v.getSupportFragmentManager().popBackStack();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(R.drawable.s03_chirashi_star_on, drawableOf(v.findViewById(R.id.footerFavButton)));

		shop = shopInfo(v);
		// The mini-flyer link adds a fragment tagged minichira and writes its page URL into the
		// viewer's own Intent under key_url_.
		page(shop, null, null, "native://minichiraopen/1001");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(v.getSupportFragmentManager().findFragmentByTag("minichira"));
		assertEquals("https://www.shufoo.net/t/miniwv/posts/shop/1001/pelriza/alliance", v.getIntent().getStringExtra("key_url_"));

		// shop info's close closes the viewer too
		shop.getView().findViewById(R.id.titleBarClose).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(v.isFinishing());
		Intent result = shadowOf(v).getResultIntent();
		assertTrue(result.getBooleanExtra("poptoroot", false));
		assertEquals("1001", result.getStringExtra("shopid"));
		assertTrue(((java.util.Collection<?>) result.getSerializableExtra("added_favs_")).contains("1001"));
	}

	/** A flyer link on the shop page in the viewer: the viewer turns to that flyer at its first page. */
	@Test
	public void flyerFromShopInfoOpensAtFirstPage() throws Exception {
		ViewerActivity v = viewerByShopId("1001", "5002");
		// The viewer is moved to spread 2 first, so that opening at page 0 afterwards is a real
		// change.
		v.findViewById(R.id.footerNextButton).performClick();
		assertEquals("2 / 3", footer(v));
		ShopInfoWebFragment shop = shopInfo(v);
		// The shop page hands over its detail list before the tap, like the flyer tab does.
		page(shop, "finishjsongetapi", get("https://www.shufoo.net/api/smartphone/shopDetailXML.php?shopId=1001"),
				"ecnavixshufoochirashiinfo://1001/5001");
		assertTrue(runUntil(() -> title(v).contains("週末お買い得チラシ")));
		assertEquals(View.VISIBLE, v.findViewById(R.id.viewerFooterLayoutType1).getVisibility());
		// Page 0's link at (100, 100) is only hit if the new flyer opened at its first page.
		assertTrue(tapBook(v, 100, 100)); // page 0's link
	}

	// ---- rules ----

	/** Same-shop strip: the shop's flyers on now (APIShop kind 32) less the one shown; a pick shows it and goes first in the history. */
	@Test
	public void sameShopStripAndHistory() throws Exception {
		ViewerActivity v = viewer(openFromList("1001", "5002"));
		// The strip holds one thumbnail per flyer of the shop on now; the one on screen stays in
		// the strip but is hidden.
		ViewGroup strip = ((lib.asp.shufoo.net.viewer.SameShopBaseView) v.findViewById(R.id.sameshopOthersView)).getScrollBody();
		assertTrue(runUntil(() -> strip.getChildCount() == 2));
		View shown = strip.getChildAt(1);
		assertEquals("7003", ((Chirashi) shown.getTag()).id_);
		assertEquals(View.GONE, shown.getVisibility());
		assertEquals(View.VISIBLE, strip.getChildAt(0).getVisibility());
		// Opening the viewer has already put the shown flyer 7003 into the history.
		assertEquals(Arrays.asList("7003"), HistoryDao.getChirashiIDs());

		// Picking 7001 hides its thumbnail and moves it to the front of the history; picking 7003
		// again puts it back in front.
		tapStrip(v, 0);
		assertTrue(runUntil(() -> title(v).contains("週末お買い得チラシ")));
		assertEquals(View.GONE, strip.getChildAt(0).getVisibility());
		assertEquals(Arrays.asList("7001", "7003"), HistoryDao.getChirashiIDs());
		tapStrip(v, 1);
		assertTrue(runUntil(() -> title(v).contains("本日の新着セール")));
		assertEquals(Arrays.asList("7003", "7001"), HistoryDao.getChirashiIDs());
	}

	/** A finger drag on the flyer, straight up or down. */
	static void drag(Activity a, float fromY, float toY) {
		// Five moves split the distance evenly, 20 ms apart: 300 to 150 gives 270, 240, 210, 180,
		// 150, and the up follows at 120 ms.
		ChirashiContainerView c = container(a);
		long t = SystemClock.uptimeMillis();
		c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			c.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 160, fromY + (toY - fromY) * i / 5, 0));
		}
		c.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 160, toY, 0));
		// Idling the looper lets the work the drag queued run before the caller checks the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Dragging past the bottom edge shows the next flyer of the list; a second drag opens it. */
	@Test
	public void nextFlyerByVerticalDrag() throws Exception {
		ViewerActivity v = viewer(openFromList("1001", "5002"));
		// An upward drag of 150 past the bottom edge shows the preparation panel with the next
		// flyer's title.
		drag(v, 300, 150);
		assertEquals(View.VISIBLE, v.findViewById(R.id.preparationLayout).getVisibility());
		assertTrue(((TextView) v.findViewById(R.id.preparationChirashiTitle)).getText().toString().contains("本日まで！決算市"));
		// A longer second drag opens that flyer, which then heads the history.
		drag(v, 300, 100);
		assertTrue(runUntil(() -> title(v).contains("本日まで！決算市")));
		assertEquals("7004", HistoryDao.getChirashiIDs().get(0));
	}

	/** The first 1x tile of the page shown. */
	static ImageView firstTile(Activity a) {
		// The path is fixed: the container's child 0 holds the page, its child 1 the tile table,
		// and that table's first row holds the first tile; a layout change breaks it.
		ViewGroup table = (ViewGroup) ((ViewGroup) container(a).getChildAt(0)).getChildAt(1);
		return (ImageView) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
	}

	/** Tiles that failed to load (the server answered 404 a while) are asked again when the page next moves. */
	@Test
	public void failedTilesLoadOnNextMove() throws Exception {
		// The Intent is captured before the data edit, so the viewer still starts from the
		// unedited flyer data.
		Intent i = openFromList("1001", "5002");
		String data = new String(getClass().getResourceAsStream("/server/flyers.json").readAllBytes(), "UTF-8");
		// The replacement only takes effect if the text matches the data file exactly.
		LocalServer.setData("flyers.json", data.replace("\"totalPages\": 4, \"pageStyle\": 3", "\"totalPages\": 0, \"pageStyle\": 3"));
		ViewerActivity v = viewer(i);
		// The tile has been asked for and holds no tag, which is what a failed tile looks like
		// here.
		assertTrue(runUntil(() -> !LocalServer.requests("/c/5002/index/img/0_100_0.jpg").isEmpty() && firstTile(v).getTag() == null));
		assertNull(firstTile(v).getDrawable());
		// With the data restored, a short 10-pixel drag moves the page, which triggers the second
		// request.
		LocalServer.setData("flyers.json", null);
		drag(v, 300, 290);
		assertTrue(runUntil(() -> firstTile(v).getDrawable() != null));
	}

	/** Closing the viewer leaves the tiles' bitmaps to the image loader's cache, which hands them out again. */
	@Test
	public void closedViewerLeavesCachedTiles() throws Exception {
		org.robolectric.android.controller.ActivityController<ViewerActivity> c =
				Robolectric.buildActivity(ViewerActivity.class, openFromList("1001", "5002")).setup();
		// Waits for the first tile to get a bitmap before the activity is torn down.
		assertTrue(runUntil(() -> firstTile(c.get()).getDrawable() != null));
		android.graphics.Bitmap tile = ((android.graphics.drawable.BitmapDrawable) firstTile(c.get()).getDrawable()).getBitmap();
		// The full teardown runs pause, stop and destroy in that order, after which the bitmap
		// must still be usable.
		c.pause().stop().destroy();
		assertFalse(tile.isRecycled());
	}

	/** A tap on a strip thumbnail (the touch brings back the rim, which hides itself after a while). */
	static void tapStrip(Activity a, int i) {
		lib.asp.shufoo.net.viewer.SameShopBaseView strip = a.findViewById(R.id.sameshopOthersView);
		long t = SystemClock.uptimeMillis();
		// The ACTION_DOWN brings the rim back, so the thumbnail is shown when it is clicked.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		strip.getScrollBody().getChildAt(i).performClick();
	}

	/** Spreads: pageStyle 1 one page each, 3 a cover then pairs, any other pairs; opening side swaps left and right. */
	@Test
	public void containerArithmetic() throws Exception {
		// Style 1 with 2 pages gives 2 one-page spreads; opening right, spread 0 can move left but
		// not right.
		APIContents single = load("5001", null); // 2 pages, style 1, opens right
		assertEquals(2, single.containers());
		assertEquals(1, single.pagesInContainer(1));
		assertEquals(1, single.leftPageInContainer(1));
		assertTrue(single.canChangeContainerLeft(0));
		assertFalse(single.canChangeContainerRight(0));

		// Style 3 with 4 pages gives a cover alone, then pages 1-2, then page 3 alone at the left.
		APIContents cover = load("5002", null); // 4 pages, style 3, opens left
		assertEquals(3, cover.containers());
		assertEquals(1, cover.pagesInContainer(0));
		assertEquals(2, cover.pagesInContainer(1));
		assertEquals(1, cover.leftPageInContainer(1));
		assertEquals(2, cover.rightPageInContainer(1));
		assertEquals(3, cover.leftPageInContainer(2));

		// Switching to style 2 and right opening makes 4 pages into 2 pairs with the sides
		// swapped: page 1 left and 0 right, then 3 left and 2 right.
		APIContents pairs = load("5002", "\"pageStyle\": 3, \"opSpread\": \"left\"|\"pageStyle\": 2, \"opSpread\": \"right\"");
		assertEquals(2, pairs.containers());
		assertEquals(2, pairs.pagesInContainer(0));
		assertEquals(1, pairs.leftPageInContainer(0));
		assertEquals(0, pairs.rightPageInContainer(0));
		assertEquals(3, pairs.leftPageInContainer(1));
		assertEquals(2, pairs.rightPageInContainer(1));
	}

	/** The contents of a flyer as a caller loads them (edit: "from|to" applied to the data set first). */
	static APIContents load(String contentId, String edit) throws Exception {
		// The edit is "from|to", split on the bar and applied to the data set before loading; it
		// is not restored here.
		if (edit != null) {
			String data = new String(FlyerJobsTest.class.getResourceAsStream("/server/flyers.json").readAllBytes(), "UTF-8");
			LocalServer.setData("flyers.json", data.replace(edit.split("\\|")[0], edit.split("\\|")[1]));
		}
		Chirashi c = new Chirashi();
		// A wide publish window is set so that no publish-time check stops the load.
		c.contentURI_ = "https://flyer.example/c/" + contentId + "/";
		c.publishStartTime_ = "2000/01/01 00:00:00";
		c.publishEndTime_ = "2100/01/01 00:00:00";
		// A one-slot array lets the anonymous holder hand the loaded contents out.
		APIContents[] done = new APIContents[1];
		ChirashiViewHolder holder = new ChirashiViewHolder() {
			public void contentsDidLoad(Object api, Exception e, Object value) {
				done[0] = (APIContents) api;
			}

			public void onChirashiTimeOver() {
			}
		};
		new APIContents(holder, c).start(); // it holds the holder weakly
		// Naming holder in the condition keeps it strongly reachable while the test waits, so the
		// weakly held callback still arrives.
		assertTrue(runUntil(() -> done[0] != null && holder != null));
		return done[0];
	}

	@Test
	public void publishEndWithServerTimeGap() {
		android.content.Context ctx = ShufooApp.getInstance();
		// The end is one hour ahead of the device clock, so it has not ended yet.
		java.util.Date end = new java.util.Date(System.currentTimeMillis() + 60 * 60 * 1000L);
		assertFalse(jp.pelriza.ecnavixshufoo.util.Common.isPublishHasEnded(ctx, end));
		// the server's clock is two hours ahead of the device's
		jp.pelriza.ecnavixshufoo.util.Common.setTimeGap(ctx, new java.util.Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000L));
		assertTrue(jp.pelriza.ecnavixshufoo.util.Common.isPublishHasEnded(ctx, end));
	}

	/** Neighbour thumbnails (ThumbLoader): a cancelled one is skipped, and later ones still load, after a cancel of all too. */
	@Test
	public void thumbnailsLoadAfterCancels() {
		// The loader is shared, so earlier requests are cleared first.
		ThumbLoader loader = ThumbLoader.getInstance(ShufooApp.getInstance());
		// The callbacks may come from another thread, hence the synchronized list; each records
		// its id and whether a bitmap came.
		List<String> loaded = java.util.Collections.synchronizedList(new ArrayList<>());
		ThumbLoader.ThumbLoaderInterface done = (self, error, id, url, bitmap, view) -> loaded.add(id + (bitmap != null));
		String thumb = "https://flyer.example/c/5001/index/img/thumb/thumb_sp.jpg";
		loader.cancelRequest();
		// The id "cancelled" is cancelled before its four requests are made, so none of them may
		// call back.
		loader.cancelDownload("cancelled");
		for (int i = 0; i < 4; i++) {
			loader.doDownloadBitmap(thumb, done, "cancelled", null, 1);
		}
		loader.doDownloadBitmap(thumb, done, "5001", null, 1);
		assertTrue(runUntil(() -> loaded.contains("5001true")));
		// Exactly one callback arrives, which proves the cancelled requests were skipped and did
		// not block the later one.
		assertEquals(Arrays.asList("5001true"), loaded);
	}
}
