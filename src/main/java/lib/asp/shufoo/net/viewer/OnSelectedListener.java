package lib.asp.shufoo.net.viewer;

import android.view.MotionEvent;
import android.view.View;

import lib.asp.shufoo.net.viewer.iviewer.IChirashiOfViewer;

/**
 * 同じ店舗の他チラシ表示の選択・タッチを受け取るリスナー
 */
public interface OnSelectedListener {
	/**
	 * サムネイルがタップされた
	 */
	void onSelected(View view, IChirashiOfViewer chirashi);

	/**
	 * 表示がタッチされた
	 */
	void onTouched(View view, MotionEvent event);

	/**
	 * 選択を実行してよいか
	 */
	boolean shouldExec();
}
