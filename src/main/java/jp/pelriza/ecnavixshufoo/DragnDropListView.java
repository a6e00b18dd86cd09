/*
 * Lets the user reorder rows by dragging from a strip at the right edge of a row. Dragging works
 * only when sort mode and edit mode are both on and the adapter implements SortableAdapter.
 * onInterceptTouchEvent claims a press on that strip so the list, not the row, gets the gesture.
 * onTouchEvent then keeps the grabbed and hovered rows in mFromPosition and mHoverPosition and
 * reports them to the adapter. On release, drop() moves the item inside the ArrayAdapter; on
 * cancel it drops onto the starting row, so nothing moves, and either way the drag state is reset.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 行の右端のつかみ(favorite_item の「移動」)をドラッグして並べ替えるリスト。<br>
 * ドラッグ中はつかんだ行と指の下の行をアダプタに知らせ、離した位置へ項目を移してから
 * isDragFlag() が true のまま SortableAdapter.update() を呼ぶ。
 */
public class DragnDropListView extends ListView {

	/** つかみの幅(favorite_item の「移動」と同じ) */
	private static final int HANDLE_WIDTH_DP = 48;

	/**
	 * 並べ替えできるアダプタ(ArrayAdapter であること)
	 */
	public interface SortableAdapter {
		/** つかんだ行(-1 でなし) */
		void setSelectedPosition(int position);
		/** 指の下の行(-1 でなし) */
		void setHoverPosition(int position);
		/** 並べ替えた順を保存する */
		void update();
	}

	private boolean mSortMode = false;
	private boolean mEditMode = false;
	private boolean mDragFlag = false;
	/**
	 * Row grabbed at ACTION_DOWN; INVALID_POSITION whenever no drag is under way.
	 */
	private int mFromPosition = INVALID_POSITION;
	/**
	 * Last row seen under the finger, used as the target when the finger is lifted outside every
	 * row.
	 */
	private int mHoverPosition = INVALID_POSITION;

	public DragnDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSortMode(boolean sortMode) {
		mSortMode = sortMode;
	}

	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
	}

	/**
	 * ドラッグ中か
	 */
	public boolean isDragFlag() {
		return mDragFlag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// つかみに触れたら、行ではなくリストがタッチを受け取る
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isOnHandle(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Row under the touch point for every action, or INVALID_POSITION when the point lies
		// between rows or past the last one.
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!isOnHandle(ev)) {
				break;
			}
			mDragFlag = true;
			mFromPosition = position;
			mHoverPosition = position;
			((SortableAdapter) getAdapter()).setSelectedPosition(position);
			((SortableAdapter) getAdapter()).setHoverPosition(position);
			// Returning true keeps the following MOVE and UP events coming to this view for the
			// rest of the drag.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragFlag) {
				break;
			}
			// Passing over a gap keeps the previous hover row instead of clearing it.
			if (position != INVALID_POSITION) {
				mHoverPosition = position;
				((SortableAdapter) getAdapter()).setHoverPosition(position);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragFlag) {
				break;
			}
			// 行の外で離したときは最後に指の下にあった行へ
			drop(position != INVALID_POSITION ? position : mHoverPosition);
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (!mDragFlag) {
				break;
			}
			// drop() skips the move when the target equals mFromPosition, so a cancelled drag only
			// resets the state.
			drop(mFromPosition);
			return true;
		default:
			break;
		}
		// Touches that are not part of a handle drag keep the normal ListView scrolling and item
		// clicks.
		return super.onTouchEvent(ev);
	}

	private boolean isOnHandle(MotionEvent ev) {
		// Handle width in pixels, 48dp times density: at density 2.0 that is 96px, so on a
		// 1080px-wide list the strip starts at x = 984.
		float handleWidth = HANDLE_WIDTH_DP * getResources().getDisplayMetrics().density;
		// A row must also lie under the point, so a press below the last row never starts a drag.
		return mSortMode && mEditMode && getAdapter() instanceof SortableAdapter
				&& ev.getX() >= getWidth() - handleWidth
				&& pointToPosition((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION;
	}

	@SuppressWarnings("unchecked")
	private void drop(int toPosition) {
		// The cast relies on the SortableAdapter also being an ArrayAdapter, as the interface's
		// comment requires.
		ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) getAdapter();
		SortableAdapter sortable = (SortableAdapter) adapter;

		// Remove then insert puts the item at the target index: moving index 1 to 3 in [A,B,C,D,E]
		// gives [A,C,D,E] and then [A,C,D,B,E].
		if (toPosition != mFromPosition) {
			Object item = adapter.getItem(mFromPosition);
			adapter.remove(item);
			adapter.insert(item, toPosition);
			sortable.update();
		}
		mDragFlag = false;
		mFromPosition = INVALID_POSITION;
		mHoverPosition = INVALID_POSITION;
		// Both positions are sent as INVALID_POSITION so the adapter stops marking any row.
		sortable.setSelectedPosition(INVALID_POSITION);
		sortable.setHoverPosition(INVALID_POSITION);
	}
}
