/*
 * Shows a shop's other flyers as tappable thumbnails in a horizontal strip. initView builds a
 * fresh LinearLayout body and wraps it through the overridable createScrollView. setChirashiId
 * records the shown flyer and its shop, which shouldAddChirashi and changeChirashi then use. Each
 * thumbnail is tagged with its flyer, and its clicks come back here and go to the listener.
 * Thumbnails loaded on worker threads are set on the main thread by looking up the view id.
 */
package lib.asp.shufoo.net.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.pelriza.ecnavixshufoo.logic.ThumbLoader;
import lib.asp.shufoo.net.viewer.iviewer.IChirashiOfViewer;

/**
 * 同じ店舗の他チラシ表示(縦向き画面用、横スクロール)
 */
public class SameShopOthersView extends SameShopBaseView implements View.OnClickListener {

	/** 表示中の店舗id */
	String shopId;
	/**
	 * May be null; onClick and dispatchTouchEvent then skip all notifications.
	 */
	OnSelectedListener onSelectedListener;

	public SameShopOthersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * サムネイルを並べるスクロール部分
	 */
	ViewGroup createScrollView(Context context) {
		// The subclass overrides this method to use a vertical ScrollView; initView adds whatever
		// it returns.
		scrollBody.setOrientation(LinearLayout.HORIZONTAL);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.addView(scrollBody, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		return scroll;
	}

	@Override
	public void initView(Context context) {
		// Clearing first means a repeated initView replaces the strip rather than stacking a
		// second one, and the new body starts with no thumbnails.
		removeAllViews();
		density = context.getResources().getDisplayMetrics().density;
		scrollBody = new LinearLayout(context);
		addView(createScrollView(context), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public void setChirashiId(IChirashiOfViewer chirashi) {
		// The chirashi must be non-null; the shop id saved here is what shouldAddChirashi compares
		// against.
		showingChirashiId = chirashi.getId();
		shopId = chirashi.getShopId();
	}

	/**
	 * Example: with shopId "A", a flyer of shop "A" gives false and one of shop "B" gives true;
	 * before setChirashiId, shopId is null and every flyer gives true.
	 */
	@Override
	public boolean shouldAddChirashi(IChirashiOfViewer chirashi) {
		// 同じ店舗のチラシを読み込み済みなら追加しない
		return shopId == null || !shopId.equals(chirashi.getShopId());
	}

	@Override
	public void changeChirashi(IChirashiOfViewer chirashi) {
		showingChirashiId = chirashi.getId();
		// The id is saved even when the body doesn't exist yet.
		if (scrollBody == null)
			return;
		// 表示中のチラシのサムネイルだけ隠す
		for (int i = 0; i < scrollBody.getChildCount(); i++) {
			View child = scrollBody.getChildAt(i);
			// Every child's tag must be an IChirashiOfViewer with a non-null id.
			IChirashiOfViewer c = (IChirashiOfViewer) child.getTag();
			// Example: children tagged 10, 11 and 12 with 11 shown: 11 becomes GONE, and 10 and 12
			// become VISIBLE, so a thumbnail hidden earlier shows again.
			child.setVisibility(c.getId().equals(showingChirashiId) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void setOnSelectedListener(OnSelectedListener listener) {
		onSelectedListener = listener;
	}

	@Override
	public void noOtherChirashi() {
		setVisibility(View.GONE);
	}

	@Override
	public ImageView setImageView(Context context, int position, IChirashiOfViewer iSameShopChirashi,
			int viewHeight, float density, int backgroundResource, int imageResource) {
		ImageView imageView = super.setImageView(context, position, iSameShopChirashi, viewHeight, density,
				backgroundResource, imageResource);
		// Every thumbnail made through this view sends its clicks to onClick below.
		imageView.setOnClickListener(this);
		return imageView;
	}

	@Override
	public void onClick(View v) {
		// shouldExec lets the listener refuse a tap; the tag passed on is the flyer the thumbnail
		// was made for.
		if (onSelectedListener != null && onSelectedListener.shouldExec()) {
			onSelectedListener.onSelected(v, (IChirashiOfViewer) v.getTag());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_MOVE is held back, so the listener sees presses, releases and cancels but
		// not each drag step; super still receives every event, so scrolling and clicks keep
		// working.
		if (onSelectedListener != null && ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
			onSelectedListener.onTouched(this, ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void thumbLoadDidEnd(ThumbLoader thumbLoader, OutOfMemoryError error, final String tag, String url,
			final Bitmap bitmap, View view) {
		// ワーカースレッドから呼ばれるのでUIスレッドで設定する(tagはImageViewのid)
		final LinearLayout body = scrollBody;
		// The body is captured before posting, so the Runnable searches the strip that existed
		// when the load ended. A null bitmap leaves the thumbnail unchanged.
		if (bitmap == null || body == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The tag must parse as an int. If the thumbnail is no longer in that body,
				// findViewById returns null and nothing is set.
				ImageView iv = (ImageView) body.findViewById(Integer.parseInt(tag));
				if (iv != null) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
	}
}
