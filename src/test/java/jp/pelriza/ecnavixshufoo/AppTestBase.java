package jp.pelriza.ecnavixshufoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.logic.LoginStatus;
import jp.pelriza.ecnavixshufoo.util.EncryptionManager;
import jp.pelriza.ecnavixshufoo.viewer.ViewerActivity;
import localserver.LocalServer;

/** Runs the app in Robolectric against the local server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static {
		LocalServer.start();
	}

	@Before
	public void freshState() throws Exception {
		LocalServer.reset();
		// The accessor keeps the first Application's database in static fields; each test has a new Application.
		for (String name : new String[] { "shufooDB_", "db_", "context_" }) {
			Field f = ShufooDBAccessor.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		ShufooDBAccessor.init(ShufooApp.getInstance());
		// EncryptionManager keeps the first Application's context (and so its preferences) the same way.
		Field em = EncryptionManager.class.getDeclaredField("sInstance");
		em.setAccessible(true);
		em.set(null, null);
		// Glide keeps the first Application and its caches the same way; each test loads its tiles anew.
		com.bumptech.glide.Glide.tearDown();
	}

	/**
	 * Lets the requests and the viewer's strip threads still under way end within this test: the main looper,
	 * which takes their answers, stays for the next test.
	 */
	@After
	public void letWorkersEnd() {
		runUntil(() -> workersIdle() && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(ViewerActivity.class.getName() + "$"))));
	}

	public static boolean workersIdle() {
		try {
			Field f = ConCurrentTask.class.getDeclaredField("sExecutor");
			f.setAccessible(true);
			return ((ThreadPoolExecutor) f.get(null)).getActiveCount() == 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the main looper and the app's worker threads run until the condition holds (at most 10 s). */
	public static boolean runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return (T) Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Logs in as the data set's user u1001, as a login on the points site leaves it. */
	public static void logIn() {
		EncryptionManager em = EncryptionManager.getInstance(ShufooApp.getInstance());
		em.putEncryptString("key_chirashi_app_user_id_", "u1001");
		em.putEncryptString("key_chirashi_app_key_", "k-1001-alpha");
		em.putEncryptString("key_chirashi_app_session_id_", "s-1001-alpha");
		LoginStatus.getInstance().succeeded("tlsc-u1001", ShufooApp.getInstance());
	}

	/** A main-frame request for a URL, as a page's link sends it to a WebViewClient. */
	public static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	/** The visible texts under a view, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
