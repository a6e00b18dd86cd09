/*
 * Shows one spread of one or two ChirashiView pages and handles pinch zoom, drag, fling and link
 * areas over them. Children are laid out side by side at book size. dispatchDraw draws them
 * through one translate-by-pan then scale transform, so screen = pan + scale × book coordinate.
 * Gesture callbacks update scale and pan through clamp and then call moved, which invalidates and
 * debounces a tile refresh on every page. changePadding, run from the constructor and on size
 * changes, sets the fit scale and centered pan. The boundary listener hears about drags or flings
 * that push past an edge.
 */
package lib.asp.shufoo.net.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.HashMap;
import java.util.List;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import lib.asp.shufoo.net.viewer.iviewer.IApiContentsOfViewer;

/**
 * 見開き(コンテナ)1つ分を表示し、拡大縮小・スクロール・リンク表示を行うView
 * 表示はブック座標をpan(getX/getY)だけずらし、scale倍して描く
 */
public class ChirashiContainerView extends FrameLayout {

	public interface OnChirashiOperationListener {
		void onChirashiTouch(MotionEvent event);
		void onChirashiActionDown(MotionEvent event);
		void onChirashiActionUp(MotionEvent event);
		void onChirashiActionMove(MotionEvent event);
		void onChirashiActionPointerDown(MotionEvent event);
		void onChirashiActionDefault(MotionEvent event);
		void onChirashiScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
		boolean onChirashiSingleTapConfirmed(MotionEvent e);
		void onChirashiLongPress(MotionEvent event);
	}

	public interface OnDidEndDownloadListener {
		void onDidEndDownload(boolean result);
	}

	public interface OnChirashiBoundaryListener {
		void onLeftBoundary();
		void onRightBoundary();
		void onTopBoundary(MotionEvent descendEvent, MotionEvent moveEvent);
		void onBottomBoundary(MotionEvent descendEvent, MotionEvent moveEvent);
	}

	public interface FadeoutAnimationListener {
		void animationDidEnd();
	}

	/** 移動後、高倍率タイルを読み込むまでの待ち時間(ms) */
	private static final long TILES_DELAY = 200;

	private IApiContentsOfViewer contents;
	/** 左ページ、(2ページなら)右ページ */
	private ChirashiView[] pages;
	private int[] pageNumbers;
	private int viewW;
	private int viewH;
	private float scale;
	private float minScale;
	private float maxScale;
	private float panX;
	private float panY;
	private float borderWidth;
	private Paint linkFill = new Paint();
	private Paint linkBorder = new Paint();
	private OverScroller scroller;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private OnChirashiOperationListener operationListener;
	private OnDidEndDownloadListener didEndDownloadListener;
	private OnChirashiBoundaryListener boundaryListener;

	/**
	 * moved() reposts this task, so it runs only after movement has stopped for TILES_DELAY ms.
	 */
	private Runnable tilesTask = new Runnable() {
		@Override
		public void run() {
			for (ChirashiView page : pages) {
				page.setTilesVisibility();
			}
		}
	};

	public ChirashiContainerView(Context context, IApiContentsOfViewer contents, int container, int screenW, int screenH) {
		super(context);
		this.contents = contents;

		int bookW = contents.getBookW();
		int num = contents.pagesInContainer(container);
		pages = new ChirashiView[num];
		pageNumbers = new int[num];
		for (int i = 0; i < num; i++) {
			// 左ページはブック原点、右ページはブック幅だけ右に置く
			pageNumbers[i] = i == 0 ? contents.leftPageInContainer(container) : contents.rightPageInContainer(container);
			pages[i] = new ChirashiView(context, this, contents, pageNumbers[i], i == 0);
			// Pages are laid out at unscaled book size; zoom is applied only in dispatchDraw.
			LayoutParams lp = new LayoutParams(bookW, contents.getBookH());
			lp.leftMargin = bookW * i;
			addView(pages[i], lp);
		}

		// リンクエリアの色・線(チラシ指定の色がなければ既定色)
		String color = contents.getLinkColor();
		// Integer.decode parses the color string, e.g. "#FF0000" → 0xFF0000. A chirashi color
		// replaces both the fill default and the border default.
		linkFill.setColor(Integer.decode(color != null ? color : Constants.LINK_AREA_BACK_COLOR));
		// setAlpha must follow setColor, because setColor also sets the alpha; the other order
		// would lose the alpha constant.
		linkFill.setAlpha(Constants.LINK_AREA_BACK_ALPHA);
		linkBorder.setColor(Integer.decode(color != null ? color : Constants.LINK_AREA_BORDER_COLOR));
		linkBorder.setAlpha(Constants.LINK_AREA_BORDER_ALPHA);
		linkBorder.setStyle(Paint.Style.STROKE);
		// The border width in pixels is density × the thick or normal width, e.g. density 2 and
		// width 1 give 2 px.
		borderWidth = getResources().getDisplayMetrics().density
				* (Constants.LINK_STYLE_THICK_LINE.equals(contents.getLinkStyle())
						? Constants.LINK_AREA_BORDER_WIDTH_THICK : Constants.LINK_AREA_BORDER_WIDTH);

		// Zoom steps double each time: getScaleSizes() of 3 allows up to 8× book size.
		// changePadding later raises this to at least the fit scale.
		maxScale = 1 << contents.getScaleSizes();
		scroller = new OverScroller(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// 指の中心を固定して拡大縮小
				float s = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
				float fx = detector.getFocusX();
				float fy = detector.getFocusY();
				// Keeps the book point under the fingers fixed: with focus 100, panX 0, scale 1
				// and s 2, panX becomes −100, and book x 100 still lands at −100 + 2 × 100 = 100.
				// The pan uses the old scale, so scale is replaced only afterwards.
				panX = clamp(fx - (fx - panX) * s / scale, viewW, spreadW() * s);
				panY = clamp(fy - (fy - panY) * s / scale, viewH, contents().getBookH() * s);
				scale = s;
				moved();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Drags during a pinch are ignored, so only the scale handler moves the pan then.
				if (scaleDetector.isInProgress())
					return true;
				// y keeps the unclamped target, so the code can tell whether clamping cut the drag
				// short.
				float y = panY - distanceY;
				panX = clamp(panX - distanceX, viewW, spreadW() * scale);
				panY = clamp(y, viewH, contents().getBookH() * scale);
				// 上端・下端を越えて縦に引っ張った
				if (boundaryListener != null && Math.abs(distanceX) < Math.abs(distanceY)) {
					// panY < y means the drag pushed past the upper bound, i.e. pulling down at
					// the top edge; y < panY means pulling past the bottom. Only mostly vertical
					// drags count.
					if (panY < y) {
						boundaryListener.onTopBoundary(e1, e2);
					} else if (y < panY) {
						boundaryListener.onBottomBoundary(e1, e2);
					}
				}
				if (operationListener != null) {
					operationListener.onChirashiScroll(e1, e2, distanceX, distanceY);
				}
				moved();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (scaleDetector.isInProgress())
					return false;
				// dx and dy are the view size minus the scaled content size, the same values clamp
				// uses.
				float dx = viewW - spreadW() * scale;
				float dy = viewH - contents().getBookH() * scale;
				// 左端・右端が見えている状態で横にはじいたらページ切り替え
				if (boundaryListener != null && Math.abs(velocityY) < Math.abs(velocityX)) {
					// A rightward fling with panX at its upper bound, where the left edge is
					// visible, reports the left boundary, and returning true skips the fling.
					if (0 < velocityX && Math.max(0, dx / 2) <= panX) {
						boundaryListener.onLeftBoundary();
						return true;
					}
					// A leftward fling with panX at its lower bound, where the right edge is
					// visible, reports the right boundary.
					if (velocityX < 0 && panX <= Math.min(dx, dx / 2)) {
						boundaryListener.onRightBoundary();
						return true;
					}
				}
				// The fling limits equal the clamp range, so a fling never carries the content
				// past an edge, or off center when it is smaller than the view.
				scroller.fling((int) panX, (int) panY, (int) velocityX, (int) velocityY,
						(int) Math.min(dx, dx / 2), (int) Math.max(0, dx / 2),
						(int) Math.min(dy, dy / 2), (int) Math.max(0, dy / 2));
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// With no listener the tap is reported as not consumed.
				return operationListener != null && operationListener.onChirashiSingleTapConfirmed(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (operationListener != null) {
					operationListener.onChirashiLongPress(e);
				}
			}
		});

		// Sets the fit scale and centered pan before the first draw.
		changePadding(screenW, screenH);
	}

	private IApiContentsOfViewer contents() {
		return contents;
	}

	/** 見開きの幅(ブック座標) */
	private float spreadW() {
		return contents.getBookW() * pages.length;
	}

	/**
	 * 表示より小さければ中央寄せ、大きければ端が内側に入らないようにする
	 */
	private static float clamp(float pan, float view, float content) {
		float d = view - content;
		// d = view − content. Smaller content gives the single value d/2, which centers it: view
		// 1000, content 600 → pan 200. Larger content limits pan to [d, 0]: view 1000, content
		// 1500 → between −500 and 0, so no gap shows at either edge.
		return Math.max(Math.min(d, d / 2), Math.min(Math.max(0, d / 2), pan));
	}

	/** 移動後の再描画と、少し待ってからのタイル更新 */
	private void moved() {
		postInvalidateOnAnimation();
		// Removing the task before reposting it delays the tile update until TILES_DELAY ms pass
		// without movement; a scroll every frame keeps pushing it back.
		removeCallbacks(tilesTask);
		postDelayed(tilesTask, TILES_DELAY);
	}

	/**
	 * 表示サイズに合わせ、見開き全体が収まる倍率で中央に置き直す
	 */
	public void changePadding(int w, int h) {
		viewW = w;
		viewH = h;
		// Fit scale example: view 1080×1920 and spread 2000×1400 give min(0.54, 1.37) = 0.54, and
		// panY = clamp(0, 1920, 756) centers the spread at 582.
		minScale = Math.min((float) w / spreadW(), (float) h / contents.getBookH());
		// Keeps maxScale from falling below minScale when the spread is smaller than the view.
		maxScale = Math.max(maxScale, minScale);
		// Any current zoom is reset to fit each time this runs.
		scale = minScale;
		panX = clamp(0, w, spreadW() * scale);
		panY = clamp(0, h, contents.getBookH() * scale);
		moved();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skipped when the size already matches, so a layout equal to the constructor's screen
		// size keeps the current zoom.
		if (w != viewW || h != viewH) {
			changePadding(w, h);
		}
	}

	/** ブック画素に対する表示倍率 */
	public float getScale() {
		return scale;
	}

	/** ブック原点の表示位置(x) */
	@Override
	public float getX() {
		// Overrides View.getX, so every caller gets the pan offset of the book origin instead of
		// the view's left position.
		return panX;
	}

	/** ブック原点の表示位置(y) */
	@Override
	public float getY() {
		return panY;
	}

	/**
	 * ページの1倍画像の読み込み完了を通知する
	 */
	public void didEndDownloading(boolean pageFullyLoaded) {
		// Only a fully loaded page is forwarded, and the listener always receives true.
		if (pageFullyLoaded && didEndDownloadListener != null) {
			didEndDownloadListener.onDidEndDownload(true);
		}
	}

	@Override
	public void computeScroll() {
		// Each frame takes the scroller's position; moved() posts the next invalidate, which calls
		// this again until the fling ends.
		if (scroller.computeScrollOffset()) {
			panX = scroller.getCurrX();
			panY = scroller.getCurrY();
			moved();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (operationListener != null) {
			// The listener sees every raw event, then its action, before the detectors act on it.
			operationListener.onChirashiTouch(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				operationListener.onChirashiActionDown(event);
				break;
			case MotionEvent.ACTION_UP:
				operationListener.onChirashiActionUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				operationListener.onChirashiActionMove(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				operationListener.onChirashiActionPointerDown(event);
				break;
			default:
				operationListener.onChirashiActionDefault(event);
				break;
			}
		}
		// Both detectors get every event, and returning true keeps the rest of the gesture coming
		// to this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// Translating before scaling lets children and link rectangles be drawn in book
		// coordinates.
		canvas.translate(panX, panY);
		canvas.scale(scale, scale);
		super.dispatchDraw(canvas);
		if (!Constants.LINK_STYLE_TRANSPARENT.equals(contents.getLinkStyle())) {
			// Dividing by scale keeps the border at borderWidth screen pixels: at scale 4, a 2 px
			// border is drawn 0.5 book units wide.
			linkBorder.setStrokeWidth(borderWidth / scale);
			for (int i = 0; i < pages.length; i++) {
				List<HashMap<String, String>> links = contents.getAPILink().getPageList(pageNumbers[i]);
				if (links == null)
					continue;
				for (HashMap<String, String> link : links) {
					RectF r = linkRect(link, i);
					canvas.drawRect(r, linkFill);
					canvas.drawRect(r, linkBorder);
				}
			}
		}
		canvas.restore();
	}

	/** リンクエリアのブック座標(右ページはブック幅だけ右) */
	private RectF linkRect(HashMap<String, String> link, int i) {
		// Link values are strings in book pixels; links on the right page are shifted one book
		// width to the right.
		float x = Float.parseFloat(link.get("x")) + contents.getBookW() * i;
		float y = Float.parseFloat(link.get("y"));
		return new RectF(x, y, x + Float.parseFloat(link.get("w")), y + Float.parseFloat(link.get("h")));
	}

	/**
	 * 画面上の点にあるリンクのアドレス(なければnull)
	 */
	public String getLinkAddress(float x, float y) {
		// Inverts the draw transform: a touch at (300, 500) with pan (−100, 200) and scale 2 maps
		// to book point (200, 150).
		float bx = (x - panX) / scale;
		float by = (y - panY) / scale;
		for (int i = 0; i < pages.length; i++) {
			List<HashMap<String, String>> links = contents.getAPILink().getPageList(pageNumbers[i]);
			if (links == null)
				continue;
			// The left page is checked before the right, each in list order, and the first link
			// containing the point wins.
			for (HashMap<String, String> link : links) {
				if (linkRect(link, i).contains(bx, by)) {
					return link.get("adress");
				}
			}
		}
		return null;
	}

	/**
	 * チラシ切り替え時に表示を消す(次へなら上へ、前へなら下へ)
	 */
	public void startFadeout(boolean toNext, final FadeoutAnimationListener listener) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, toNext ? -1f : 1f));
		set.setDuration(300L);
		// fillAfter keeps the view faded and shifted after the 300 ms run, until
		// returnShowChirashi clears the animation.
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The listener is called without a null check, once, when the fade ends.
				listener.animationDidEnd();
			}
		});
		startAnimation(set);
	}

	/**
	 * 切り替えを取りやめたときに表示を戻す
	 */
	public void returnShowChirashi() {
		clearAnimation();
		invalidate();
	}

	/**
	 * 保留中のタイル更新とフリングを止める
	 */
	public void cancelTimer() {
		removeCallbacks(tilesTask);
		scroller.forceFinished(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling first stops a pending tilesTask from running on pages whose tiles are being
		// cleaned up.
		cancelTimer();
		for (ChirashiView page : pages) {
			page.cleanupTileView();
		}
		super.onDetachedFromWindow();
	}

	public void setOnChirashiOperationListener(OnChirashiOperationListener listener) {
		operationListener = listener;
	}

	public void setOnDidEndDownloadListener(OnDidEndDownloadListener listener) {
		didEndDownloadListener = listener;
	}

	public void setOnChirashiBoundaryListener(OnChirashiBoundaryListener listener) {
		boundaryListener = listener;
	}
}
