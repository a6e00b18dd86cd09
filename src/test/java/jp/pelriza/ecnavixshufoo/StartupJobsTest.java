/*
 * Walks the app's start-up through Robolectric. A splash routes a plain launch, a deep link or a
 * push tap to the terms, a tour or the main screen. The tests also cover the version check's
 * dialogs, the terms page, the two tours and the resume-time check. launch drains the shared
 * started-screen record, runs a splash on an intent and returns the screen it started; startedBy
 * does the same for any screen, so tests chain them to follow a route hop by hop. agree and the
 * login key in preferences set the state that routing reads, while LocalServer serves
 * versions.json and records requests. The tests named by job follow a user journey; the rest pin
 * down the rules the journeys rely on.
 */
package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;
import localserver.LocalServer;

/** Start-up jobs (1-8): app start, splash and routing, deep links, update check, terms, tours, resume. */
public class StartupJobsTest extends AppTestBase {

	/**
	 * The welcome tour page that FirstTourActivity loads.
	 */
	private static final String WELCOME = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/welcome/welcome_android.html";
	/**
	 * The My Area step page, loaded after a login on the first tour and loaded at once by
	 * MyAreaTourActivity.
	 */
	private static final String MYAREA_STEP = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/welcome/myareaStep_android.html";
	/**
	 * Path prefix of the version check; counting requests under it shows whether the check ran.
	 */
	private static final String VERSIONS = "/app/chirashi/version/android/";

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static void agree(boolean withMyArea) {
		prefs().edit().putBoolean("key_agreement_completed_", true).commit();
		if (withMyArea) {
			MyArea area = new MyArea();
			area.setLat(35.6896);
			area.setLng(139.6921);
			area.setZipCode("1600023");
			new MyAreaLogic().updateMyArea(app(), area);
		}
	}

	private static Intent launcher() {
		// The launch intent the package manager gives for this package, as a home-screen tap sends
		// it.
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** A deep link as the system hands it on: resolved through the manifest's intent filters. */
	private static Intent link(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app().getPackageName());
		// Sets the resolved class explicitly so Robolectric can build it. A link that no filter
		// matches resolves to null and throws here.
		return intent.setClassName(app(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
	}

	private static Intent push(String type) {
		return new Intent(app(), LaunchActivity.class).putExtra("key_push_type_", type);
	}

	/** Runs the splash on the intent and returns the screen it starts. */
	private static Intent launch(Intent intent) {
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the record of started screens is shared: start from an empty one
		}
		LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		// The splash moves on asynchronously; the message names the failure if it never starts a
		// screen.
		assertTrue("splash moved on", runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
		// Pops the newest started intent, which is the screen the splash started.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Builds the screen the intent names and returns the next screen it starts. */
	private static Intent startedBy(Intent intent) throws Exception {
		// Builds the class named in the intent; asSubclass throws if that class isn't an Activity.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		assertTrue(runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void assertScreen(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static void pausedAt(Date date) throws Exception {
		Field f = ActivityResumeChecker.class.getDeclaredField("sLastPauseDate");
		f.setAccessible(true);
		// Writes the private static last-pause time. Null means no pause is recorded, which
		// isAliveActivity treats as alive.
		f.set(null, date);
	}

	// ---- one test a job ----

	@Test
	public void job1_appStartKeepsThePushToken() {
		// getResult reads the completed token task.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// The app stores the same token in regId_ on its own; the test only waits for it.
		assertTrue(runUntil(() -> token.equals(MyMessagingService.regId_)));
	}

	@Test
	public void job2_splashLogsRegistersAndRoutesAFreshInstallToTheTerms() {
		// Nothing is stored yet, so a plain launch goes to the terms.
		assertScreen(AgreementActivity.class, launch(launcher()));
		// The splash also creates the push notification channel and posts a splash page log.
		assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("push_channel_0001"));
		assertEquals("splash", LocalServer.lastRequest("/log/s.gif").get("page"));
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		assertTrue(runUntil(() -> prefs().getBoolean("SEND_REGISTRATION_ID", false)));
		assertEquals("id_and_pelriza", LocalServer.pushFields(token).get("appid"));
		// registered once: the next start sends nothing
		int sent = LocalServer.requests("/t/allianceapp/push/regist_push_user_android.php").size();
		launch(launcher());
		assertEquals(sent, LocalServer.requests("/t/allianceapp/push/regist_push_user_android.php").size());
	}

	@Test
	public void job3_deepLinksOpenShopInfoViewerAndFavouriteManagement() throws Exception {
		agree(true);
		Intent shop = launch(link("ecnavixshufooshopinfo://1001"));
		assertScreen(BaseFragmentActivity.class, shop);
		// A shop link routes to page 4 of the main screen, with the shop id.
		assertEquals(4, shop.getIntExtra("Activity", 0));
		assertEquals("1001", shop.getStringExtra("shopid"));

		Intent fav = launch(link("ecnavixshufooshopfav://1002"));
		assertScreen(BaseFragmentActivity.class, fav);
		// A favourite link opens the main screen on setfavmanage, which then starts the favourite
		// editing screen with the same shop id.
		assertEquals("setfavmanage", fav.getStringExtra("key_url_"));
		assertEquals("1002", fav.getStringExtra("shopid"));
		Intent editing = startedBy(fav);
		assertScreen(FavoriteEditingActivity.class, editing);
		assertEquals("1002", editing.getStringExtra("shopid"));

		Intent viewer = launch(link("ecnavixshufoochirashiinfo://1001/5002"));
		assertScreen(BaseFragmentActivity.class, viewer);
		// A flyer link routes to page 6 with the shop id and the contents object; the main screen
		// then opens the viewer.
		assertEquals(6, viewer.getIntExtra("Activity", 0));
		assertEquals("1001", viewer.getStringExtra("shopid"));
		assertNotNull(viewer.getSerializableExtra("APIContents"));
		assertScreen(ViewerActivity.class, startedBy(viewer));
	}

	@Test
	public void job4_optionalUpdateDialogLaterAndUpdateContinue() {
		// mustUpdate false makes the update optional, so the dialog offers a later button.
		LocalServer.setData("versions.json", "[{\"version\": \"1.2.0\", \"startDays\": -1, \"mustUpdate\": \"false\","
				+ " \"minimumDeviceVersion\": 26, \"storeUrl\": \"\"}]");
		LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, launcher()).setup().get();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The splash waits on the dialog and starts nothing yet.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is later: routing goes on to the terms.
		later.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
		assertScreen(AgreementActivity.class, shadowOf(splash).getNextStartedActivity());

		// アップデート opens the store, and the splash goes on all the same
		LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class, launcher()).setup().get();
		// The same versions data gives a second dialog; this waits for one other than the first,
		// already dismissed dialog.
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != later));
		// The negative button is update.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the started screens come back newest first: the terms, then the store
		assertTrue(runUntil(() -> shadowOf(again).peekNextStartedActivity() != null
				&& shadowOf(again).peekNextStartedActivity().getData() == null));
		assertScreen(AgreementActivity.class, shadowOf(again).getNextStartedActivity());
		assertEquals("market://details?id=jp.pelriza.ecnavixshufoo", shadowOf(again).getNextStartedActivity().getDataString());
	}

	@Test
	public void job5_termsOkAfterThePageLoadsNgQuits() throws Exception {
		Intent toTerms = launch(launcher());
		AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class, toTerms).setup().get();
		WebView web = terms.findViewById(R.id.agreementWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://app.example/app/chirashi/terms/", url);
		// performClick returns false when no click listener ran, so OK does nothing until the page
		// has loaded.
		assertFalse(terms.findViewById(R.id.agreementOKButton).performClick());
		// Signals the page load the way the web view would.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// Now OK is handled: the agreement is stored and the first tour is started.
		assertTrue(terms.findViewById(R.id.agreementOKButton).performClick());
		assertTrue(prefs().getBoolean("key_agreement_completed_", false));
		assertScreen(FirstTourActivity.class, shadowOf(terms).getNextStartedActivity());
		assertTrue(terms.isFinishing());

		// A second terms screen, built from the same intent, checks the decline path.
		AgreementActivity declined = Robolectric.buildActivity(AgreementActivity.class, toTerms).setup().get();
		declined.findViewById(R.id.agreementNGButton).performClick();
		// The default is true, so this passes only if false is stored: NG clears the agreement
		// that OK set above.
		assertFalse(prefs().getBoolean("key_agreement_completed_", true));
		assertTrue(declined.isFinishing());
	}

	@Test
	public void job6_firstTourLinksToLoginAndMyArea() {
		// Agreed, but with no My Area and no login, so the splash routes to the first tour.
		agree(false);
		ActivityController<FirstTourActivity> tour = Robolectric.buildActivity(FirstTourActivity.class, launch(launcher())).setup();
		WebView web = tour.get().findViewById(R.id.firstTourWebView);
		assertEquals(WELCOME, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// The client handles the login link (returns true) and starts the login screen.
		assertTrue(client.shouldOverrideUrlLoading(web, request("ecnavixshufooapp://login")));
		Intent login = shadowOf(tour.get()).getNextStartedActivity();
		assertScreen(PELRIZALoginWebActivity.class, login);
		// The login key is stored before the result arrives, so the tour sees a logged-in user and
		// loads the My Area step.
		prefs().edit().putString("key_point_tlsc_", "tlsc-1001").commit();
		shadowOf(tour.get()).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(MYAREA_STEP, shadowOf(web).getLastLoadedUrl());

		// Pause and resume, as when coming back from another screen, before the next link.
		tour.pause().resume();
		assertTrue(client.shouldOverrideUrlLoading(web, request("ecnavixshufoomyarea://")));
		Intent myArea = shadowOf(tour.get()).getNextStartedActivity();
		assertScreen(MyAreaActivity.class, myArea);
		shadowOf(tour.get()).receiveResult(myArea, Activity.RESULT_OK, null);
		// A successful My Area result moves on to the main screen and closes the tour.
		assertScreen(BaseFragmentActivity.class, shadowOf(tour.get()).getNextStartedActivity());
		assertTrue(tour.get().isFinishing());
	}

	@Test
	public void job7_myAreaTourForALoggedInUserLeadsToTheTabs() {
		agree(false);
		// The login key alone, with no My Area, makes the splash choose the My Area tour.
		prefs().edit().putString("key_point_tlsc_", "tlsc-1001").commit();
		MyAreaTourActivity tour = Robolectric.buildActivity(MyAreaTourActivity.class, launch(launcher())).setup().get();
		WebView web = tour.findViewById(R.id.firstTourWebView);
		// This tour opens straight on the My Area step.
		assertEquals(MYAREA_STEP, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("ecnavixshufoomyarea://")));
		Intent myArea = shadowOf(tour).getNextStartedActivity();
		assertScreen(MyAreaActivity.class, myArea);
		shadowOf(tour).receiveResult(myArea, Activity.RESULT_OK, null);
		assertScreen(BaseFragmentActivity.class, shadowOf(tour).getNextStartedActivity());
		assertTrue(tour.isFinishing());
	}

	@Test
	public void job8_resumeAfterALongPauseRestartsFromTheSplash() throws Exception {
		agree(true);
		ActivityController<BaseFragmentActivity> tabs = Robolectric.buildActivity(BaseFragmentActivity.class, launch(launcher())).setup();
		tabs.pause();
		// Two hours ago is past the one-hour limit the checker allows.
		pausedAt(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
		tabs.resume();
		Intent next;
		Intent last = null;
		// Drains every start made on resume. Starts come back newest first, so the last one
		// drained is the earliest, and the splash is expected there.
		while ((next = shadowOf(tabs.get()).getNextStartedActivity()) != null) {
			last = next;
		}
		assertScreen(LaunchActivity.class, last);
		// The main screen closes itself after sending the user back to the splash.
		assertTrue(tabs.get().isFinishing());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void launchRoutingByAgreementMyAreaLoginDeepLinkAndPush() {
		// Not agreed yet, so the deep link goes to the terms, which carry its page and shop id
		// onward.
		Intent terms = launch(link("ecnavixshufooshopinfo://1001"));
		assertScreen(AgreementActivity.class, terms);
		assertEquals(4, terms.getIntExtra("Activity", 0));
		assertEquals("1001", terms.getStringExtra("shopid"));

		agree(false);
		assertScreen(FirstTourActivity.class, launch(launcher()));
		prefs().edit().putString("key_point_tlsc_", "tlsc-1001").commit();
		// With the login key set, the same launch routes to the My Area tour instead.
		assertScreen(MyAreaTourActivity.class, launch(launcher()));

		agree(true);
		// An Activity extra with no push type.
		Intent top = launch(new Intent(app(), LaunchActivity.class).putExtra("Activity", 4));
		assertScreen(BaseFragmentActivity.class, top);
		assertEquals(99, top.getIntExtra("Activity", 0)); // without a push type the extra is not followed
		// Push types pick the page: chirashi gives 2, today gives 11.
		assertEquals(2, launch(push("chirashi")).getIntExtra("Activity", 0));
		assertEquals(11, launch(push("today")).getIntExtra("Activity", 0));
		// An info push follows its key_page_num_ and its shop id.
		Intent info = launch(push("info").putExtra("key_page_num_", 4).putExtra("shopid", "1002"));
		assertEquals(4, info.getIntExtra("Activity", 0));
		assertEquals("1002", info.getStringExtra("shopid"));
		assertScreen(BaseFragmentActivity.class, launch(push("info").putExtra("key_page_num_", 5))); // no such page: the top
		// favsum passes the shop id on as shopidfrompush, together with the type.
		Intent mini = launch(push("favsum").putExtra("shopid", "2001"));
		assertEquals("2001", mini.getStringExtra("shopidfrompush"));
		assertEquals("favsum", mini.getStringExtra("key_push_type_"));

		Intent ended = launch(link("ecnavixshufoochirashiinfo://1003/5005"));
		assertEquals(4, ended.getIntExtra("Activity", 0)); // no flyer in force: shop info instead
		assertEquals("1003", ended.getStringExtra("shopid"));
	}

	@Test
	public void updateCheckMandatoryBlocksNoneAndOfflineContinue() {
		// mustUpdate true with a store address makes the update mandatory.
		LocalServer.setData("versions.json", "[{\"version\": \"1.2.0\", \"startDays\": -1, \"mustUpdate\": \"true\","
				+ " \"minimumDeviceVersion\": 26, \"storeUrl\": \"https://store.example/app\"}]");
		LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, launcher()).setup().get();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog mandatory = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(mandatory.getButton(DialogInterface.BUTTON_POSITIVE).isShown()); // no "later"
		// The negative button opens the store address given in the data.
		mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
		assertEquals("https://store.example/app", shadowOf(splash).getNextStartedActivity().getDataString());
		// The splash stays, blocked on the update, instead of routing on.
		assertFalse(splash.isFinishing());

		// shipped data: the newer version starts later, so no update yet
		LocalServer.setData("versions.json", null);
		assertScreen(AgreementActivity.class, launch(launcher()));
		// The latest dialog is still the mandatory one, so this launch showed no dialog.
		assertSame(mandatory, ShadowAlertDialog.getLatestAlertDialog());

		int asked = LocalServer.requests(VERSIONS).size();
		// With no active network, the splash skips the version request and routes as usual.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertScreen(AgreementActivity.class, launch(launcher()));
		// The request count is unchanged, so no version request went out.
		assertEquals(asked, LocalServer.requests(VERSIONS).size());
	}

	/** A server version with more parts than the app's 1.1.11 (the missing parts count as 0) is newer. */
	@Test
	public void updateCheckLongerServerVersion() {
		LocalServer.setData("versions.json", "[{\"version\": \"1.1.11.1\", \"startDays\": -1, \"mustUpdate\": \"false\","
				+ " \"minimumDeviceVersion\": 26, \"storeUrl\": \"\"}, {\"version\": \"1.1.11.0.1\", \"startDays\": -2,"
				+ " \"mustUpdate\": \"true\", \"minimumDeviceVersion\": 26, \"storeUrl\": \"\"}]");
		Robolectric.buildActivity(LaunchActivity.class, launcher()).setup();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown()); // mandatory
	}

	@Test
	public void resumeCheckerLimitsOneHourAndSixOClock() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// The try/finally restores the time zone and clears the pause date; both are process-wide
		// and would otherwise leak into other tests.
		try {
			pausedAt(null);
			// No recorded pause counts as alive.
			assertTrue(ActivityResumeChecker.isAliveActivity());
			// From here on, the default zone puts now at 06:30 local time.
			localTime(now, 6, 30);
			pausedAt(new Date(now - 20 * 60000L));
			// Paused at 06:10, 20 minutes ago, with no 06:00 in between: alive.
			assertTrue(ActivityResumeChecker.isAliveActivity());
			pausedAt(new Date(now - 40 * 60000L)); // 05:50: 06:00 passed since
			assertFalse(ActivityResumeChecker.isAliveActivity());
			// Now it is 05:30, so the same 40-minute pause started at 04:50 and crossed no 06:00.
			localTime(now, 5, 30);
			assertTrue(ActivityResumeChecker.isAliveActivity()); // 04:50 to 05:30
			// 61 minutes is past the one-hour limit, even with no 06:00 in between.
			pausedAt(new Date(now - 61 * 60000L));
			assertFalse(ActivityResumeChecker.isAliveActivity());
		} finally {
			TimeZone.setDefault(zone);
			pausedAt(null);
		}
	}

	/** Makes the default time zone one in which the given instant is at hour:minute. */
	private static void localTime(long instant, int hour, int minute) {
		long day = 24 * 3600000L;
		// Takes the wanted time of day minus the instant's UTC time of day. Java's % keeps the
		// sign, so adding a day makes the result non-negative; the half day then recentres it into
		// -12h to +12h. For example, an instant at 10:00 UTC with 06:30 wanted: 23,400,000 -
		// 36,000,000 = -12,600,000. Adding 86,400,000 and then 43,200,000 gives 117,000,000. Taken
		// modulo a day that is 30,600,000, and minus 43,200,000 it is -12,600,000, a zone at
		// UTC-3:30.
		long offset = ((hour * 3600000L + minute * 60000L - instant % day) % day + day + day / 2) % day - day / 2;
		// The offset fits an int, since it lies within half a day.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}
}
