/*
 * Robolectric tests of the My Area screen: open() builds MyAreaActivity, records its controller in
 * opened so @After can pause it, and waits for the GoogleMap through getMapAsync, from which
 * camera() reads the target. The setting button turning clickable is the sign that a position has
 * been chosen, whether by current location, address search or a map drag. search() types into the
 * address field and waits for a new dialog, and dragMap() sends a touch gesture to the map view.
 * Results are read back from MyAreaDao, preferences and the push registration request recorded by
 * LocalServer.
 */
package jp.pelriza.ecnavixshufoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.MyAreaDao;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import localserver.LocalServer;

/** Job 28: set My Area (map, current location, address search, setting button). */
public class MyAreaJobsTest extends AppTestBase {

	/**
	 * Push registration path; a request to it is expected only when an area is saved, with the zip
	 * as postcode.
	 */
	private static final String PUSH = "/t/allianceapp/push/regist_push_user_android.php";

	private final Context app = ShufooApp.getInstance();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private MyAreaActivity activity;
	private GoogleMap map;
	/**
	 * Every controller built in a test, including recreated ones reached through it, so each can
	 * be paused after the test.
	 */
	private final List<ActivityController<MyAreaActivity>> opened = new ArrayList<>();

	@Before
	public void locationAllowed() {
		// Both location permissions and high-accuracy mode are on by default so the
		// current-location button can look up a position.
		shadowOf(ShufooApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
	}

	@After
	public void stopLocationLookups() {
		for (ActivityController<MyAreaActivity> c : opened) {
			c.pause();
		}
	}

	private void open() {
		// Cleared first so the wait below is for this screen's map and not one from an earlier
		// open.
		map = null;
		opened.add(Robolectric.buildActivity(MyAreaActivity.class).setup().visible());
		activity = opened.get(opened.size() - 1).get();
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		runUntil(() -> map != null);
	}

	private static Location fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private LatLng camera() {
		return map.getCameraPosition().target;
	}

	private View settingButton() {
		return activity.findViewById(R.id.settingButtonForMyArea);
	}

	/** Opens the screen on a kept My Area, so no location lookup starts. */
	private void openAt(double lat, double lng) {
		MyArea area = new MyArea();
		area.setLat(lat);
		area.setLng(lng);
		new MyAreaDao().updateMyArea(app, area);
		open();
	}

	private void search(String words) {
		EditText edit = activity.findViewById(R.id.myAreaDditText);
		shadowOf(activity).setCurrentFocus(edit); // the user typed there
		edit.setText(words);
		// the answer puts up a progress dialog first, whatever it holds
		int before = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.searchButton).performClick();
		assertTrue(runUntil(() -> ShadowDialog.getShownDialogs().size() > before));
	}

	@Test
	public void setMyAreaAtCurrentLocation() {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				fix(LocationManager.GPS_PROVIDER, 35.6581, 139.6989));
		open();
		// The button starts off: on open no position has been chosen.
		assertFalse(settingButton().isClickable());

		activity.findViewById(R.id.currentLocation).performClick();
		// The current-location click moves the camera to the last known GPS position, then turns
		// the button on.
		assertTrue(runUntil(() -> settingButton().isClickable()));
		assertEquals(35.6581, camera().latitude, 1e-9);

		settingButton().performClick();
		assertTrue(runUntil(() -> activity.isFinishing()));
		MyArea area = new MyAreaDao().getMyArea(app);
		// The zip 1500043 and postcode come from the local server's answer for this position.
		assertEquals("1500043", area.getZipCode());
		assertEquals(35.6581, area.getLat(), 1e-6);
		Map<String, String> push = LocalServer.lastRequest(PUSH);
		assertEquals("1500043", push.get("postcode"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("myareaset", false));

		// kept: the screen opens on it; deleted: the screen opens on the default place
		open();
		assertEquals(35.6581, camera().latitude, 1e-5);
		MyAreaDao.deleteMyArea(app);
		assertNull(new MyAreaDao().getMyArea(app));
		open();
		assertEquals(Constants.DEFAULT_LOCATION.latitude, camera().latitude, 1e-9);
	}

	/** A flyer data set of n flyers starting today, the first `other` at shop 1002 alone, the rest at shop 1001. */
	static String flyers(int n, int other) {
		// Ids run from 6000, each chirashi id is 8 followed by the content id, so i = 0 gives
		// content 6000 and chirashi 86000; every flyer starts today and ends in three days.
		StringBuilder contents = new StringBuilder(), chirashis = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String id = String.valueOf(6000 + i), comma = i == 0 ? "" : ",";
			contents.append(comma).append("{\"contentId\":\"").append(id).append("\",\"title\":\"チラシ").append(id)
					.append("\",\"startDays\":0,\"endDays\":3,\"timeShowPermit\":true,\"priority\":1,")
					.append("\"contentURI\":\"https://flyer.example/c/").append(id).append("/\"}");
			chirashis.append(comma).append("{\"chirashiId\":\"8").append(id).append("\",\"contentId\":\"").append(id)
					.append("\",\"shopId\":\"").append(i < other ? "1002" : "1001").append("\"}");
		}
		return "{\"contents\":[" + contents + "],\"chirashis\":[" + chirashis + "]}";
	}

	@Test
	public void setMyAreaWhereFlyersFillMoreThanOnePage() {
		LocalServer.setData("flyers.json", flyers(21, 0)); // the server sends 20 a page
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				fix(LocationManager.GPS_PROVIDER, 35.6895, 139.6917));
		open();
		activity.findViewById(R.id.currentLocation).performClick();
		assertTrue(runUntil(() -> settingButton().isClickable()));
		settingButton().performClick();
		assertTrue(runUntil(() -> activity.isFinishing()));
		assertEquals("1600023", new MyAreaDao().getMyArea(app).getZipCode());
		// The last flyer request asks for page 2, so saving the area read past the first 20
		// flyers.
		assertEquals("2", LocalServer.lastRequest("/api/deliveryChirashi.php").get("pageNumber"));
	}

	@Test
	public void currentLocationWithoutLastFixWaitsForLocationManager() {
		// Opening on a kept area avoids a startup lookup; with no last known position the click
		// waits on the location manager, so each poll feeds it the network position until the
		// button turns on.
		openAt(35.6895, 139.6917);
		activity.findViewById(R.id.currentLocation).performClick();
		Location network = fix(LocationManager.NETWORK_PROVIDER, 34.7024, 135.4958);
		assertTrue(runUntil(() -> {
			shadowOf(locationManager).simulateLocation(network);
			return settingButton().isClickable();
		}));
		assertEquals(34.7024, camera().latitude, 1e-9);
	}

	private void dragMap(float dx) {
		View map = activity.getFragmentManager().findFragmentById(R.id.map).getView();
		long t = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dx },
				{ MotionEvent.ACTION_UP, dx } }) {
			// All three events share one timestamp; each is recycled after dispatch.
			MotionEvent e = MotionEvent.obtain(t, t, (int) step[0], x + step[1], y, 0);
			map.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addressSearchAndMap() {
		openAt(34.7024, 135.4958);
		// no match: the camera stays, the button stays off and only the error is left showing
		search("存在しない町");
		assertEquals(34.7024, camera().latitude, 1e-9);
		assertFalse(settingButton().isClickable());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取得エラー", shadowOf(error).getMessage());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(d == error || !d.isShowing());
		}
		error.dismiss();

		// a drag on the map turns the button on
		dragMap(-100);
		assertTrue(camera().longitude > 135.4958);
		assertTrue(settingButton().isClickable());

		// several matches: a list to choose from
		search("新宿");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isShowing());
		assertEquals(35.6912, camera().latitude, 1e-9);

		// one match: straight there
		search("道玄坂");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(35.6581, camera().latitude, 1e-9);
	}

	@Test
	public void recreatedScreenTurnsTheButtonOnWhenTheMapIsPanned() {
		// After recreation the screen's new map must still turn the button on when the user pans
		// it; two drags are sent.
		open(); // no My Area: the camera is placed by the screen, then a location lookup starts
		ActivityController<MyAreaActivity> c = opened.get(0);
		c.recreate();
		activity = c.get();
		dragMap(-100);
		dragMap(-100);
		assertTrue(settingButton().isClickable());
	}

	@Test
	public void permissionGrantedBeforeTheMapIsReadyOpensOnTheKeptArea() {
		MyArea area = new MyArea();
		area.setLat(34.7024);
		area.setLng(135.4958);
		new MyAreaDao().updateMyArea(app, area);
		// Permissions are denied at create, then granted and reported before start, so the map
		// opens on the kept area instead of a looked-up position.
		shadowOf(ShufooApp.getInstance()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MyAreaActivity> c = Robolectric.buildActivity(MyAreaActivity.class).create();
		opened.add(c);
		locationAllowed();
		c.get().onRequestPermissionsResult(1001, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		c.start().resume().visible();
		activity = c.get();
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		assertTrue(runUntil(() -> map != null && Math.abs(camera().latitude - 34.7024) < 1e-9));
	}

	@Test
	public void noServiceAreaIsNotSaved() {
		// The last known position lies outside the service area; saving shows a failure alert, the
		// screen stays open, the kept area is unchanged and no push registration is sent.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				fix(LocationManager.GPS_PROVIDER, 43.0621, 141.3544));
		openAt(35.6895, 139.6917);
		activity.findViewById(R.id.currentLocation).performClick();
		runUntil(() -> settingButton().isClickable());
		settingButton().performClick();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "設定できませんでした".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertFalse(activity.isFinishing());
		assertEquals(35.6895, new MyAreaDao().getMyArea(app).getLat(), 1e-9);
		assertTrue(LocalServer.requests(PUSH).isEmpty());
	}
}
