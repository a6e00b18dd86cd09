/*
 * Drives the push features through Robolectric. A new or start-up token is posted to the local
 * server with the My Area postcode, the SUID and the delivery flags. Delivered pushes become
 * notifications, and their tap intents are checked. The info relay screen turns a link into launch
 * extras. Each test first stores agreement and a My Area through agreedWithMyArea, and
 * SettingsJobsTest reuses the static helpers here; nextScreen pops from the application-wide
 * record of started screens, so callers must drain it in order.
 */
package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.FavoriteShopPushLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;
import localserver.LocalServer;

/** Jobs 29, 34, 35: push token registration, receiving a push, the info push relay. */
public class PushJobsTest extends AppTestBase {

	/**
	 * Path of the registration post: launchRegistersTheTokenOnce counts requests to it, and
	 * SettingsJobsTest reads the last one after initialising.
	 */
	static final String PUSH = "/t/allianceapp/push/regist_push_user_android.php";

	/**
	 * The helpers here and in SettingsJobsTest use this instance for preferences, system services
	 * and the started-screen record.
	 */
	static Context app() {
		return ShufooApp.getInstance();
	}

	/** Agreed to the terms, with My Area at Nishi-Shinjuku. */
	static void agreedWithMyArea() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("key_agreement_completed_", true).commit();
		MyArea area = new MyArea();
		area.setLat(35.6896);
		area.setLng(139.6922);
		// The registration test expects this zip code back as the postcode field.
		area.setZipCode("160-0023");
		new MyAreaLogic().updateMyArea(app(), area);
	}

	/** The next screen started (the started list is the application's), past the location permission request. */
	static String nextScreen() {
		// A one-slot array, because the lambda can only capture effectively final locals.
		String[] found = new String[1];
		runUntil(() -> {
			// Each pass pops started intents until it reaches one that names a class. Intents with
			// no component, such as an implicit request, are consumed and skipped. runUntil
			// repeats the pass until a class is found; if none ever is, null is returned.
			for (Intent i; found[0] == null && (i = shadowOf(ShufooApp.getInstance()).getNextStartedActivity()) != null;) {
				found[0] = i.getComponent() == null ? null : i.getComponent().getClassName();
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void newTokenIsRegisteredWithThePushParameters() {
		agreedWithMyArea();
		// Calls onNewToken directly on a created service instead of waiting for the platform to
		// hand out a token.
		Robolectric.buildService(MyMessagingService.class).create().get().onNewToken("token-29");
		// The post has not finished when onNewToken returns, so the test polls until the server
		// holds a record for this token.
		assertTrue(runUntil(() -> LocalServer.pushFields("token-29") != null));
		Map<String, String> f = LocalServer.pushFields("token-29");
		assertEquals("id_and_pelriza", f.get("appid"));
		assertEquals("160-0023", f.get("postcode"));
		assertEquals(Common.getSUID(app()), f.get("suid"));
		// Nothing was switched off beforehand, so information delivery is sent as on ("1").
		assertEquals("1", f.get("info_flag"));
		// The new token is also kept under RegistrationId.
		assertEquals("token-29", PreferenceManager.getDefaultSharedPreferences(app()).getString("RegistrationId", ""));
	}

	@Test
	public void launchRegistersTheTokenOnce() {
		agreedWithMyArea();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// The SEND_REGISTRATION_ID flag is set once the registration has gone through.
		assertTrue(runUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("SEND_REGISTRATION_ID", false)));
		assertNotNull(LocalServer.pushFields(MyMessagingService.regId_));
		// Drains the first launch's next screen, so that the second nextScreen below reads the
		// second launch's.
		nextScreen();
		// sent already with this token: the next start does not send it again
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// With agreement and a My Area stored, the second splash routes straight to the main
		// screen.
		assertEquals(BaseFragmentActivity.class.getName(), nextScreen());
		assertEquals(1, LocalServer.requests(PUSH).size());
	}

	/** Delivers a push as the push host does: each extra becomes a data string. */
	static void deliver(String... keyValues) {
		Intent intent = new Intent();
		// Pairs are read two at a time; an odd count throws on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		}
		// startCommand(0, 1) feeds the intent through the service's start path, with no flags and
		// start id 1.
		Robolectric.buildService(MyMessagingService.class, intent).create().startCommand(0, 1);
	}

	static Notification notification(int id) {
		// Looks the notification up by id in the shadow NotificationManager; it returns null when
		// nothing was posted under that id.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** What tapping the notification starts. */
	static Intent tap(int id) {
		// The PendingIntent's saved intent is what the system would start on a tap.
		return shadowOf(notification(id).contentIntent).getSavedIntent();
	}

	@Test
	public void pushShowsANotificationAndItsTapOpensTheShopTimeline() throws Exception {
		agreedWithMyArea();
		deliver("type", "minifav", "message", "お気に入りのお店の新着情報", "shopid", "1001");
		assertEquals("お気に入りのお店の新着情報", notification(MyMessagingService.ID_FAV).extras.getString(Notification.EXTRA_TEXT));
		// Starting LaunchActivity with the tap intent mirrors how the system opens the app from
		// the notification.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tap(MyMessagingService.ID_FAV)).setup().get();
		assertTrue(runUntil(() -> shadowOf(launch).peekNextStartedActivity() != null));
		BaseFragmentActivity base = follow(launch);
		// A minifav tap lands on page 3, where the minichira fragment shows the shop's timeline.
		assertEquals(3, base.getPageNumber());
		WebView timeline = ((ModalWebFragment) base.getSupportFragmentManager().findFragmentByTag("minichira")).webView;
		// The timeline's loaded address carries the shopid from the push.
		assertEquals("https://www.shufoo.net/t/miniwv/posts/shop/1001/pelriza/alliance", shadowOf(timeline).getLastLoadedUrl());
	}

	@Test
	public void pushTypeGivesNotificationIdAndTab() {
		agreedWithMyArea();
		String[][] table = { // type, notification id, target key, started activity
				{ "favsum", "100005", "35", "LaunchActivity" }, { "minifav", "100005", "35", "LaunchActivity" },
				{ "chirashi", "100005", "2", "LaunchActivity" }, { "info", "100003", "10", "InfoNotifiCationActivity" },
				{ "edm", "100004", "10", "LaunchActivity" }, { "fresh", "100001", "11", "LaunchActivity" },
				{ "tomorrow", "100001", "11", "LaunchActivity" }, { "campaign", "0", "99", "LaunchActivity" } };
		for (String[] row : table) {
			// Every row gets the same extras, so any difference comes only from the type.
			deliver("type", row[0], "message", row[0], "uri", "ecnavixshufooshopinfo://1001", "shopid", "1001", "location", "13");
			int id = Integer.parseInt(row[1]);
			// Several types share an id (favsum, minifav and chirashi all use 100005). Each post
			// replaces the one before, so the text read right after delivery belongs to the
			// current row.
			assertEquals(row[0], notification(id).extras.getString(Notification.EXTRA_TEXT));
			Intent tap = tap(id);
			assertEquals(row[0], tap.getStringExtra("key_push_type_"));
			// Only info taps go through the InfoNotifiCationActivity relay; the other types open
			// LaunchActivity directly.
			assertTrue(tap.getComponent().getClassName().endsWith("." + row[3]));
			// The 99 passed in comes back for a type with no mapping, as the campaign row shows.
			assertEquals(row[0], Integer.parseInt(row[2]), Common.getTargetKeyForPush(row[0], 99));
		}
		// After the loop, ID_FAV holds the last type posted under 100005 (chirashi), which still
		// carries the location extra. ID_INFO holds the info row with its uri.
		assertEquals("13", tap(MyMessagingService.ID_FAV).getStringExtra("key_location_type_"));
		assertEquals("ecnavixshufooshopinfo://1001", tap(MyMessagingService.ID_INFO).getStringExtra("key_info_uri_"));
		assertEquals(35, Common.getTargetKeyForPush("mini", 99));
		assertEquals(35, Common.getTargetKeyForPush("minimy", 99));

		// no type: dropped; nothing set up to deliver for (no My Area, favourite-shop news off): dropped
		deliver("message", "no type");
		MyAreaDao.deleteMyArea(app());
		FavoriteShopPushLogic.setFavoriteShopPushStatus(app(), 0);
		deliver("type", "edm", "message", "dropped");
		// The edm notification still shows the loop's text, so the second delivery posted nothing.
		assertEquals("edm", notification(MyMessagingService.ID_EDM).extras.getString(Notification.EXTRA_TEXT));
		// The table holds five distinct ids (100005, 100003, 100004, 100001, 0), so a count of
		// five means neither dropped push added a notification.
		assertEquals(5, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void infoPushWithAShopLinkOpensTheShop() throws Exception {
		agreedWithMyArea();
		deliver("type", "info", "message", "お知らせ", "uri", "ecnavixshufooshopinfo://1001");
		// The relay is built from the notification's own tap intent, which carries the type and
		// uri extras.
		Activity relay = Robolectric.buildActivity(InfoNotifiCationActivity.class, tap(MyMessagingService.ID_INFO)).setup().get();
		// The relay finishes during setup, right after handing off.
		assertTrue(relay.isFinishing());
		LaunchActivity launch = follow(relay);
		assertTrue(runUntil(() -> shadowOf(launch).peekNextStartedActivity() != null));
		BaseFragmentActivity base = follow(launch);
		// The shop id from the shop-info link reaches the main screen, which adds the shop info
		// fragment.
		assertEquals("1001", base.getIntent().getStringExtra("key_name_shop_id_"));
		assertNotNull(base.getSupportFragmentManager().findFragmentByTag(ShopInfoWebFragment.class.getName()));
	}

	@Test
	public void infoRelayTurnsEachLinkKindIntoLaunchExtras() {
		String[][] table = { // uri, page, scheme, shop, contents, link
				{ "https://www.shufoo.net/news/1", "10", "", "", "", "https://www.shufoo.net/news/1" },
				{ "ecnavixshufooshopinfo://1002", "4", "ecnavixshufooshopinfo", "1002", "", "" },
				{ "ecnavixshufoochirashiinfo://1001/5001", "6", "ecnavixshufoochirashiinfo", "1001", "5001", "" },
				{ "ecnavixshufooapp://info/open?page=otheragree", "15", "otheragree", "", "", "" },
				{ "ecnavixshufooapp://info/open?page=mytop", "10", "mytop", "", "", "" },
				{ "somethingelse://x", "10", "mytop", "", "", "" } };
		for (String[] row : table) {
			// Only the extras a notification tap carries are given, so the relay is tested on its
			// own.
			Intent in = new Intent().putExtra("key_push_type_", "info").putExtra("key_info_uri_", row[0]);
			Activity relay = Robolectric.buildActivity(InfoNotifiCationActivity.class, in).setup().get();
			// The relay forwards a single intent. Each column is checked with the uri as the
			// failure message.
			Intent out = shadowOf(relay).getNextStartedActivity();
			assertEquals(row[0], Integer.parseInt(row[1]), out.getIntExtra("key_page_num_", -1));
			assertEquals(row[0], row[2], out.getStringExtra("key_info_scheme_name_"));
			assertEquals(row[0], row[3], out.getStringExtra("shopid"));
			assertEquals(row[0], row[4], out.getStringExtra("ContentsId"));
			// Only a web link is passed on whole as key_info_uri_. App links are split into
			// scheme, shop and contents ids, and an unknown scheme falls back to page 10 as mytop.
			assertEquals(row[0], row[5], out.getStringExtra("key_info_uri_"));
			assertEquals("info", out.getStringExtra("key_push_type_"));
		}
		// no link: nothing is forwarded, and the relay closes
		Activity relay = Robolectric.buildActivity(InfoNotifiCationActivity.class, new Intent().putExtra("key_push_type_", "info")).setup().get();
		assertNull(shadowOf(relay).getNextStartedActivity());
		assertTrue(relay.isFinishing());
	}
}
