/*
 * Draws a horizontal, centred row of small round dots, one per page, with the dot at the selected
 * index in a darker grey. setDotCount rebuilds all children and then re-applies the selection,
 * clamped into the new range. setSelectedDot repaints every dot. The two methods share the
 * selected field.
 */
package cn.com.dormetra.phonecall.im.YTX;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Page indicator under the emoji pager: one dot per page, the selected one darker.
 */
public class CCPDotView extends LinearLayout {
    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_SELECTED = 0xFF808080;

    private int selected = 0;

    public CCPDotView(Context context) {
        super(context);
        init();
    }

    public CCPDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotCount(int count) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Dot size and margin are in dp. At density 2.0 a dot is 12 px across, with an 8 px margin
        // on each side.
        int size = Math.round(6 * density);
        int margin = Math.round(4 * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        // Keeps the previous selection if it still fits, otherwise the last dot. For example,
        // selected 5 with count 3 gives min(5, 2) = 2, and count 0 gives 0, which matches no
        // child.
        setSelectedDot(Math.min(selected, Math.max(0, count - 1)));
    }

    public void setSelectedDot(int index) {
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Every dot gets a fresh oval drawable, so all dots are repainted. An index outside
            // the children leaves every dot in the normal colour.
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.getPaint().setColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
            getChildAt(i).setBackgroundDrawable(drawable);
        }
    }
}
