package jp.pelriza.ecnavixshufoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in its host here (not part of the test run; see README): launches LaunchActivity through the
 * manifest's launcher intent, or a deep link given as -Dstart.uri, follows the screens the app opens, then prints the
 * screen that shows with its visible texts and saves it as target/start.png. With -Dstart.myarea=ADDRESS it acts as
 * a new user would: agrees to the terms, chooses My Area from the tour, searches ADDRESS and sets it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	private final String area = System.getProperty("start.myarea");

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String uri = System.getProperty("start.uri");
		if (uri != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			intent.setClassName(app, info.activityInfo.name);
		}
		Activity screen = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		Deque<Activity> callers = new ArrayDeque<>();
		Set<Activity> acted = new HashSet<>();
		while (true) {
			final Activity current = screen;
			if (acted.add(current)) {
				act(current);
			}
			runUntil(() -> shadowOf(current).peekNextStartedActivity() != null || current.isFinishing());
			if (shadowOf(current).peekNextStartedActivity() != null) {
				Activity next = follow(current);
				if (next != null) {
					callers.push(current);
					screen = next;
				}
			} else if (current.isFinishing() && !callers.isEmpty()) {
				screen = callers.pop();
				shadowOf(screen).receiveResult(current.getIntent(), shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
			} else {
				break;
			}
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(texts(root));
		System.out.println("Screenshot: target/start.png");
	}

	/** What a new user does on the first screens when -Dstart.myarea is given. */
	private void act(Activity screen) {
		if (area == null) {
			return;
		}
		if (screen instanceof AgreementActivity) {
			WebView web = screen.findViewById(R.id.agreementWebView);
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			screen.findViewById(R.id.agreementOKButton).performClick();
		} else if (screen instanceof FirstTourActivity || screen instanceof MyAreaTourActivity) {
			WebView web = screen.findViewById(R.id.firstTourWebView);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("ecnavixshufoomyarea://"));
		} else if (screen instanceof MyAreaActivity && !screen.isFinishing()) {
			EditText edit = screen.findViewById(R.id.myAreaDditText);
			shadowOf(screen).setCurrentFocus(edit);
			edit.setText(area);
			screen.findViewById(R.id.searchButton).performClick();
			View set = screen.findViewById(R.id.settingButtonForMyArea);
			runUntil(() -> set.isClickable() || isShowingList());
			if (isShowingList()) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
				runUntil(set::isClickable);
			}
			set.performClick();
		}
	}

	private static boolean isShowingList() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && dialog.getListView() != null;
	}
}
