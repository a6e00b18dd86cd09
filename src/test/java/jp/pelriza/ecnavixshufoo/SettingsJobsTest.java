/*
 * Exercises the settings menu and its child screens against the local push server. The tests cover
 * opening each row, switching deliveries off, choosing delivery times, the retry dialog for a
 * refused post, and initialising the app's data. settings opens the main screen on the settings
 * fragment. choose clicks a list row and the setting button, then waits until the post is
 * answered, and registered reads what the server recorded for the current token. Helpers from
 * PushJobsTest supply the agreed state with a My Area and the started-screen record, and every
 * test calls agreedWithMyArea first.
 */
package jp.pelriza.ecnavixshufoo;

import static jp.pelriza.ecnavixshufoo.PushJobsTest.agreedWithMyArea;
import static jp.pelriza.ecnavixshufoo.PushJobsTest.app;
import static jp.pelriza.ecnavixshufoo.PushJobsTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.logic.DMDeliveryLogic;
import jp.pelriza.ecnavixshufoo.logic.FavoriteShopPushLogic;
import jp.pelriza.ecnavixshufoo.logic.InfoDeliveryLogic;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.logic.MiniChirashiDeliveryLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;
import localserver.LocalServer;

/** Jobs 30-33: the settings menu, delivery on/off, delivery times, initialise. */
public class SettingsJobsTest extends AppTestBase {

	/** The main screen opened on the settings, as the Other tab's "othersetting" route does. */
	static ActivityController<BaseFragmentActivity> settings() {
		// These extras mirror an in-app route: Activity 99, with scheme set and key_url_
		// othersetting, makes the main screen add the settings fragment.
		Intent intent = new Intent(app(), BaseFragmentActivity.class).putExtra("Activity", 99).putExtra("scheme", true)
				.putExtra("key_url_", "othersetting");
		ActivityController<BaseFragmentActivity> c = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup();
		// The fragment is not in place when setup returns, so this polls until it can be found by
		// its class-name tag.
		runUntil(() -> fragment(c.get()) != null);
		return c;
	}

	static SettingFragment fragment(BaseFragmentActivity a) {
		// Returns null until the fragment has been added.
		return (SettingFragment) a.getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName());
	}

	/** Picks a row of a setting screen's list and presses its setting button; waits for the answer. */
	static void choose(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		// The position doubles as the row id. The click only marks the choice; the setting button
		// is what sends it.
		list.performItemClick(list.getChildAt(position), position, position);
		a.findViewById(R.id.settingButton).performClick();
		// While the post runs, the latest dialog is a ProgressDialog. The wait ends when the
		// screen finishes on success, or when another dialog (or none) has replaced it, as the
		// retry dialog does on a refusal.
		runUntil(() -> a.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	static Map<String, String> registered() {
		// Reads regId_ at call time, so it follows whichever token is in force when called.
		return LocalServer.pushFields(MyMessagingService.regId_);
	}

	@Test
	public void settingsMenuRowsOpenTheirScreens() {
		agreedWithMyArea();
		// Logs in first, so the menu is checked in its logged-in form.
		LoginStatus.getInstance().succeeded("tlsc-1001", app());
		ActivityController<BaseFragmentActivity> c = settings();
		BaseFragmentActivity a = c.get();
		View view = fragment(a).getView();
		String texts = texts(view);
		for (String row : new String[] { "Myエリアの変更", "今日の新着チラシ", "明日の新着チラシ", "お気に入り店舗の新着情報", "お気に入り店舗の管理",
				"全体お知らせ", "初期化", "ログアウト", "1.1.11" }) {
			assertTrue(row, texts.contains(row));
		}
		Object[][] rows = { { R.id.layoutMyArea, MyAreaActivity.class }, { R.id.layoutTodayChirashi, TodayDeliveryTimeActivity.class },
				{ R.id.layoutTomorrowChirashi, TomorrowDeliveryTimeActivity.class },
				{ R.id.layoutFavoriteShop, FavoriteShopSettingActivity.class }, { R.id.layoutFavorite, FavoriteEditingActivity.class },
				{ R.id.layoutNews, InfoSettingActivity.class } };
		for (Object[] row : rows) {
			// Each row's click must start its own screen class.
			view.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), nextScreen());
			c.pause().resume(); // back from the screen
		}
		view.findViewById(R.id.layoutCacheClear).performClick();
		assertEquals("すべてのデータを初期化します", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button cancels, so nothing is initialised and the test can go on with the
		// same view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal run before the next click.
		shadowOf(Looper.getMainLooper()).idle();
		view.findViewById(R.id.layoutLogout).performClick();
		// Only the logout question is checked; the dialog is left unanswered.
		assertEquals("ログアウトしますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void settingsOpenedOverAnotherPageStopWaitingWhenTheScreenCloses() throws Exception {
		agreedWithMyArea();
		ActivityController<BaseFragmentActivity> c = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
		c.get().callSettingFragment(); // over My page: it waits for page 4
		// Runs the pending add now, so the fragment and its waiting thread exist before the
		// reflection below.
		c.get().getSupportFragmentManager().executePendingTransactions();
		// The waiting thread is held in a private field, so it is read through reflection.
		Field f = SettingFragment.class.getDeclaredField("mThreadViewPagerCheck");
		f.setAccessible(true);
		Thread waiting = (Thread) f.get(fragment(c.get()));
		assertTrue(waiting.isAlive());
		// Taking the screen down through pause, stop and destroy must end the thread; runUntil
		// gives it time to notice.
		c.pause().stop().destroy();
		assertTrue(runUntil(() -> !waiting.isAlive()));
	}

	@Test
	public void deliverySwitchesAreSentAndStored() {
		agreedWithMyArea();
		Object[][] screens = { { InfoSettingActivity.class, R.id.listViewInfo, "info_flag" },
				{ DMSettingActivity.class, R.id.listViewDm, "edm_flag" },
				{ MiniChirashiSettingActivity.class, R.id.listViewMiniMyArea, "mini_myarea_flag" },
				{ FavoriteShopSettingActivity.class, R.id.listViewFavoriteArea, "favorite_flag" } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) s[0]).setup().get();
			choose(a, (Integer) s[1], 0); // 通知しない
			assertTrue(a.isFinishing());
			// Each screen posts its own flag name, with the value 0.
			assertEquals("0", registered().get((String) s[2]));
		}
		// The off choices are also kept locally, read back here through the delivery logic.
		assertFalse(InfoDeliveryLogic.shouldPushInfo(app()));
		assertFalse(DMDeliveryLogic.shouldPushDM(app()));
		assertFalse(MiniChirashiDeliveryLogic.shouldPushMyArea(app()));
		assertEquals(0, FavoriteShopPushLogic.getFavoriteShopPushStatus(app()));
	}

	@Test
	public void settingScreensKeepTitleBarAndChoiceThroughAConfigurationChange() {
		agreedWithMyArea();
		Object[][] screens = { { MiniChirashiSettingActivity.class, R.id.listViewMiniMyArea, "新着タイムライン" },
				{ FavoriteShopSettingActivity.class, R.id.listViewFavoriteArea, "お気に入り店舗の新着情報" } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) s[0]).setup().get();
			ListView list = a.findViewById((Integer) s[1]);
			// Row 0 is checked before the change, so a kept choice can be told apart from a fresh
			// layout.
			list.performItemClick(list.getChildAt(0), 0, 0);
			// a change the screen takes in place (not a restart) lays it out anew
			a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
			// Idling runs any work posted by the change before the asserts.
			shadowOf(Looper.getMainLooper()).idle();
			// The rebuilt title bar shows the screen's own title.
			assertTrue(texts(a.findViewById(R.id.titleBarForSettings)).contains((String) s[2]));
			assertTrue(((ListView) a.findViewById((Integer) s[1])).isItemChecked(0));
			// The close button finishes the screen.
			a.findViewById(R.id.titleBarSettingsClose).performClick();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void refusedSettingsPostShowsRetryAndKeepsTheSetting() {
		agreedWithMyArea();
		// Waits for a real token first, so it can be put back for the retry.
		runUntil(() -> !MyMessagingService.regId_.isEmpty());
		String token = MyMessagingService.regId_;
		MyMessagingService.regId_ = ""; // no token: the push server refuses the registration
		Object[][] screens = { { InfoSettingActivity.class, R.id.listViewInfo }, { DMSettingActivity.class, R.id.listViewDm },
				{ MiniChirashiSettingActivity.class, R.id.listViewMiniMyArea },
				{ FavoriteShopSettingActivity.class, R.id.listViewFavoriteArea },
				{ TodayDeliveryTimeActivity.class, R.id.listViewDeliveryTime } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) s[0]).setup().get();
			// With no token, every post is refused and the screen stays open behind the retry
			// dialog.
			choose(a, (Integer) s[1], 0);
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("設定できませんでした", shadowOf(retry).getMessage());
			assertFalse(a.isFinishing());
			retry.dismiss();
			// Forgetting the dismissed dialog makes the next screen's latest dialog its own.
			ShadowAlertDialog.reset();
		}
		// Nothing was stored on refusal. Every delivery still reads as on, the favourite status is
		// 1, and no DeliveryTime key exists.
		assertTrue(InfoDeliveryLogic.shouldPushInfo(app()));
		assertTrue(DMDeliveryLogic.shouldPushDM(app()));
		assertTrue(MiniChirashiDeliveryLogic.shouldPushMyArea(app()));
		assertEquals(1, FavoriteShopPushLogic.getFavoriteShopPushStatus(app()));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("DeliveryTime"));

		// retry once the token is back: sent, stored, closed
		Activity a = Robolectric.buildActivity(DMSettingActivity.class).setup().get();
		// There is still no token here, so this first post is refused too and shows the retry
		// dialog.
		choose(a, R.id.listViewDm, 0);
		// The token is restored before retry is pressed, so the repeated post succeeds.
		MyMessagingService.regId_ = token;
		// The negative button is the retry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(runUntil(a::isFinishing));
		assertFalse(DMDeliveryLogic.shouldPushDM(app()));
	}

	@Test
	public void deliveryTimesAreSentAndReadBackByRegistration() {
		agreedWithMyArea();
		Activity today = Robolectric.buildActivity(TodayDeliveryTimeActivity.class).setup().get();
		choose(today, R.id.listViewDeliveryTime, 2); // 8時台
		assertTrue(today.isFinishing());
		// Row 2 is sent as hour 8. The tomorrow time, never set, goes out as an empty string.
		assertEquals("8", registered().get("hour_type_today"));
		assertEquals("", registered().get("hour_type_tomorrow"));
		Activity tomorrow = Robolectric.buildActivity(TomorrowDeliveryTimeActivity.class).setup().get();
		choose(tomorrow, R.id.listViewDeliveryTime, 3); // 通知しない
		assertTrue(tomorrow.isFinishing());
		// The off choice is sent as -1.
		assertEquals("-1", registered().get("hour_type_tomorrow"));

		// kept: a new token's registration sends them, and the screen shows the choice again
		Robolectric.buildService(MyMessagingService.class).create().get().onNewToken("token-32");
		assertTrue(runUntil(() -> LocalServer.pushFields("token-32") != null));
		assertEquals("8", LocalServer.pushFields("token-32").get("hour_type_today"));
		assertEquals("-1", LocalServer.pushFields("token-32").get("hour_type_tomorrow"));
		ListView list = Robolectric.buildActivity(TodayDeliveryTimeActivity.class).setup().get().findViewById(R.id.listViewDeliveryTime);
		// The reopened today screen checks row 2 again, from the stored hour.
		assertEquals(2, list.getCheckedItemPosition());
	}

	@Test
	public void initialiseClearsEverythingButTheKeptKeysAndRestarts() throws Exception {
		agreedWithMyArea();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app());
		String suid = Common.getSUID(app());
		// VersionCode 16 must survive the initialise; key_dm_delivery_ is a setting that must be
		// removed.
		pref.edit().putInt("VersionCode", 16).putInt("key_dm_delivery_", 0).commit();
		// A cache file and a saved file are created so their removal can be checked.
		new File(app().getCacheDir(), "page.html").createNewFile();
		app().openFileOutput("savedDMList", 0).close();
		ActivityController<BaseFragmentActivity> c = settings();
		// The database exists by the time the settings screen is up.
		assertTrue(app().getDatabasePath("Shufoo.db").exists());
		fragment(c.get()).getView().findViewById(R.id.layoutCacheClear).performClick();
		// The positive button confirms the initialise.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LaunchActivity.class.getName(), nextScreen());
		assertTrue(c.get().isFinishing());
		// Initialising sends a registration with the token and SUID but no postcode, since My Area
		// is gone.
		Map<String, String> init = LocalServer.lastRequest(PushJobsTest.PUSH);
		assertEquals(MyMessagingService.regId_, init.get("devicetoken"));
		assertEquals(suid, init.get("suid"));
		assertNull(init.get("postcode"));
		// The asserts that follow check what is wiped (cache, database, saved file, My Area, the
		// delivery setting, favourites) and what is kept (VersionCode, agreement, the initialized
		// flag, the SUID).
		assertEquals(0, app().getCacheDir().list().length);
		assertFalse(app().getDatabasePath("Shufoo.db").exists());
		assertFalse(app().getFileStreamPath("savedDMList").exists());
		assertNull(new MyAreaLogic().getMyArea(app()));
		assertFalse(pref.contains("key_dm_delivery_"));
		assertEquals(16, pref.getInt("VersionCode", 0));
		assertTrue(pref.getBoolean("key_agreement_completed_", false));
		assertTrue(pref.getBoolean("key_initialized_", false));
		assertEquals(suid, Common.getSUID(app()));
		assertEquals(0, FavoriteDao.count());

		// the restart: terms agreed, no My Area -> the first-run tour
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals(FirstTourActivity.class.getName(), nextScreen());
	}
}
