/*
 * View helpers: dimming a view by alpha according to its enabled state, three touch listeners that
 * tint an image, text or image button while pressed or hovered and restore it on release, cancel
 * or hover exit, and a switch that blocks or passes all touches. Each tint listener returns false,
 * so the event still reaches the view's own handling and its click listener.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <pre>
 * [ 呼び出し例 ]
 * ViewUtil.setAlpha4Enabled(hogeButton, hasHogeFlag);
 * </pre>
 */
public class ViewUtil {

    // 有効時のalpha値
    public final static float ALPHA_ENABLED = 1.0F;
    // 無効時のalpha値
    public final static float ALPHA_DISABLED = 0.35F;

    /**
     * 有効・無効に応じてViewのalpha値を設定する
     */
    public final static void setAlpha4Enabled(final View target, boolean enabled) {

        // target must be non-null; a disabled view is drawn at 35% opacity.
        target.setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED);

    }

    public static class OnTouchShadowFilter implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Views that are not ImageView are ignored and the event is left unconsumed.
            if (!(view instanceof ImageView)) {
                return false;
            }
            switch (event.getAction()) {
                // 0x70FFFFFF is ARGB white with alpha 0x70 (112 of 255), laid over the image while
                // it is pressed or hovered.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER:
                    ((ImageView) view).setColorFilter(0x70FFFFFF);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((ImageView) view).clearColorFilter();
                    break;
                // Hover exit clears the filter and falls through to default, which only breaks.
                case MotionEvent.ACTION_HOVER_EXIT:
                    ((ImageView) view).clearColorFilter();
                default:
                    break;
            }
            return false;
        }

    }

    public static class OnTouchTextShadowFilter implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!(view instanceof TextView)) {
                return false;
            }
            switch (event.getAction()) {
                // While pressed the text turns translucent black (alpha 0x55); release or cancel
                // sets opaque black, not the color the text had before.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER:
                    ((TextView) view).setTextColor(0x55000000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((TextView) view).setTextColor(Color.BLACK);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    ((TextView) view).setTextColor(Color.BLACK);
                default:
                    break;
            }
            return false;
        }

    }

    public static class ButtonFilterListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // There is no type check, so on any view that is not an ImageButton the cast throws
            // ClassCastException on the first handled action.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER:
                    ((ImageButton) view).setColorFilter(0x22000000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((ImageButton) view).clearColorFilter();
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    ((ImageButton) view).clearColorFilter();
                default:
                    break;
            }
            return false;
        }

    }
    public static void setViewTouchEnable(View view, boolean enable) {

        if (view == null) {
            return;
        }
        // Replaces any touch listener already set on the view, including the filters above.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so with enable false the view gets none;
                // with enable true all events pass through.
                return !enable;
            }
        });

    }

}
