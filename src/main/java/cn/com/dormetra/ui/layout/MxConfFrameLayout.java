/*
 * Sizes the frame in one of three ways, chosen in onMeasure: full screen makes both of the
 * parent's offered sizes exact, a positive scale derives the height from the given width, and any
 * other case passes the parent's specs through unchanged. setFullScreen asks for a new measure
 * only when the flag actually changes. Each layout pass is forwarded to the optional listener once
 * the children are placed.
 */
package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.AppAttrs;
import unnamed.ViewUtils;

/**
 * Frame of the conference screen. Outside full screen its height follows its width by the
 * WidthHeightScaleType attribute (width / height, e.g. 1.333 for 4:3; 0 or unset leaves the height
 * to the layout). In full screen it fills its parent. A layout listener hears of every layout.
 */
public class MxConfFrameLayout extends FrameLayout {
    private float widthHeightScale = 0f;
    private boolean fullScreen = false;
    private ViewUtils.LayoutChangeListener layoutListener;

    public MxConfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.MxConfFrameLayout);
        // The ratio is read once here and has no setter, so it stays fixed for the life of the
        // view.
        widthHeightScale = a.getFloat(AppAttrs.Styleable.MxConfFrameLayout_WidthHeightScaleType, 0f);
        a.recycle();
    }

    public void setFullScreen(boolean fullScreen) {
        if (this.fullScreen != fullScreen) {
            this.fullScreen = fullScreen;
            requestLayout();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setOnLayoutListener(ViewUtils.LayoutChangeListener listener) {
        layoutListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullScreen) {
            // Whatever their mode, the parent's offered sizes are made exact, so the frame takes
            // all the space it is given.
            super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
        } else if (widthHeightScale > 0f && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // E.g. a width of 800 with a scale of 1.333 gives (int) 600.15 = 600. An UNSPECIFIED
            // width is excluded above because its size sets no real bound.
            int height = (int) (width / widthHeightScale);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) {
            // Runs after super, so the listener sees the children already laid out.
            layoutListener.onLayoutChanged(changed, left, top, right, bottom);
        }
    }
}
