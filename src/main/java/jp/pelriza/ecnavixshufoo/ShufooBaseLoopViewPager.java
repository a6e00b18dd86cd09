package jp.pelriza.ecnavixshufoo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * タブ画面のページャ(base_fragment_view の pager)。<br>
 * ページは5枚固定なので ViewPager の動作のまま使う。OnPageChangeListener は ViewPager のもの。
 */
public class ShufooBaseLoopViewPager extends ViewPager {

	public ShufooBaseLoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
