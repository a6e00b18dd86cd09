/*
 * Stateless Android helpers used across screens: a connectivity check, URL building that appends
 * my-area coordinates or the SUID as query parameters, fragment back-stack lookups, and recursive
 * view teardown. Each method stands alone. The URL helpers choose '?' or '&' by whether the URL
 * already contains '?'.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;

/**
 * Android関連の共通処理
 */
public class AndroidUtil {

	/**
	 * ソフトキーボードを遅らせて閉じる画面
	 */
	public interface SoftKeyboardController {
		void delayedHideKeyboard();
		void cancelDelayedHideKeyboard();
	}

	private AndroidUtil() {
	}

	/**
	 * 通信できないか
	 * @return 接続がない場合true
	 */
	@SuppressWarnings("deprecation")
	public static boolean getNoServiceFlag(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network and a network that exists but isn't connected both count as no
		// service.
		return info == null || !info.isConnected();
	}

	/**
	 * 端末の現在時刻
	 */
	public static Date getLocalTime() {
		return new Date();
	}

	/**
	 * 文字列をURLにする
	 * @return 不正なURLの場合null
	 */
	public static URL getURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * URLにマイエリアの緯度経度を付ける(マイエリア未設定ならそのまま)
	 */
	public static String addMyAreaParam(Activity activity, String url) {
		// MyAreaLogic reads the saved area; null means none is set, and the URL comes back
		// unchanged.
		MyArea myArea = new MyAreaLogic().getMyArea(activity);
		if (myArea == null) {
			return url;
		}
		String param = String.format(Constants.URL_PARAMETER_LAT_LNG, myArea.getLat(), myArea.getLng());
		// When the URL already has a query, the format's first character is swapped for '&', so
		// for "list?p=1" the coordinates are joined with '&' rather than opening a second query.
		if (url.contains("?")) {
			param = "&" + param.substring(1);
		}
		return url + param;
	}

	/**
	 * URLにSUIDを付ける
	 */
	public static String addSUIDParam(Activity activity, String url) {
		// The separator is chosen the same way: "top" → "top?suid=…", "top?a=1" →
		// "top?a=1&suid=…"; the SUID is appended as returned, without URL encoding here.
		return url + (url.contains("?") ? "&" : "?") + "suid=" + Common.getSUID(activity);
	}

	/**
	 * バックスタックに指定名のエントリがあるか
	 */
	public static boolean checkBackStackEntry(FragmentManager fragmentManager, String name) {
		// Scans every entry from the bottom up; equals is called on the given name, so entries
		// with a null name never match.
		for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
			if (name.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * バックスタックの一番上のエントリ名
	 * @return 空の場合は""
	 */
	public static String getBackStackEntryTopName(FragmentManager fragmentManager) {
		int count = fragmentManager.getBackStackEntryCount();
		if (count == 0) {
			return "";
		}
		// The top of the stack is the last index; an unnamed top entry also yields "", so callers
		// can't tell it from an empty stack.
		String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
		return name == null ? "" : name;
	}

	/**
	 * Viewの画像・背景・リスナを子Viewまで解放する
	 */
	public static void cleanupView(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		// Every view loses its background, not only ImageViews, before the walk descends into
		// children.
		view.setBackground(null);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				cleanupView(group.getChildAt(i));
			}
		}
		// Listeners are cleared after the children are handled, so the subtree is released
		// depth-first.
		view.setOnClickListener(null);
		view.setOnKeyListener(null);
	}

	/**
	 * TextViewに文字列を設定する(Spannedもそのまま)
	 */
	public static void setText(View view, CharSequence text) {
		// Any View can be passed; views that aren't TextViews are ignored without error.
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}

	/**
	 * 画面のハードウェアアクセラレーションを切り替える
	 */
	public static void hardwareAccelerationSwitch(Activity activity, boolean on) {
		// The flag is set or cleared on the Activity's whole window, not on a single view.
		if (on) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
}
