package jp.pelriza.ecnavixshufoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here (not part of the test run; see README): launches LaunchActivity through the
 * manifest's launcher intent, or a deep link given as -Dstart.uri, follows the screens the app opens, then prints the
 * screen that shows with its visible texts and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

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
		while (true) {
			final Activity current = screen;
			runUntil(() -> shadowOf(current).peekNextStartedActivity() != null);
			Activity next = follow(current);
			if (next == null) {
				break;
			}
			screen = next;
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
}
