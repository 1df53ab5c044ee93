package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that does not scroll: it is as tall as all its rows, for use inside a scrolling parent.
 */
public class ExtendGridView extends GridView {
    public ExtendGridView(Context context) {
        super(context);
    }

    public ExtendGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
