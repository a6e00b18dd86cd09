/*
 * Lays out the same-shop thumbnail strip in a vertical ScrollView instead of the parent's
 * horizontal one. After each layout pass it calls a registered callback, so whatever holds the
 * view can react once its children have positions.
 */
package lib.asp.shufoo.net.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 同じ店舗の他チラシ表示(横向き画面用、画面右端に縦スクロール)
 */
public class SameShopOthersVerticalView extends SameShopOthersView {

	/**
	 * レイアウト完了を受け取る
	 */
	public interface VirticalViewHolder {
		void onLayoutVirticalView(SameShopOthersVerticalView view);
	}

	/**
	 * Stays null until setOnLayoutCallback is called, and onLayout skips the call while it is
	 * null.
	 */
	private VirticalViewHolder onLayoutCallback;

	public SameShopOthersVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	ViewGroup createScrollView(Context context) {
		// initView calls this right after it creates scrollBody, so scrollBody is never null here;
		// the orientation is set before the body is wrapped.
		scrollBody.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(scrollBody, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		return scroll;
	}

	public void setOnLayoutCallback(VirticalViewHolder callback) {
		onLayoutCallback = callback;
	}

	/**
	 * Makes the base class's isShouldShow result public.
	 */
	public boolean shouldShow() {
		return isShouldShow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Super runs first so the children are already placed when the callback fires. The
		// callback fires on every pass, including passes where changed is false.
		super.onLayout(changed, l, t, r, b);
		if (onLayoutCallback != null) {
			onLayoutCallback.onLayoutVirticalView(this);
		}
	}
}
