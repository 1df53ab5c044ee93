/*
 * Copies a bound image's visibility onto this view, checking it again after every global layout of
 * the view tree. The layout listener is added on each bind and on attach, and removed on detach.
 * Binding the same image again does nothing.
 */
package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Marker slot in a member row, bound to the row's organizer image: it takes the image's
 * visibility, so the slot shows exactly when the image does.
 */
public class MxPositionIndicatorView extends View {
    private ImageView imageView;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mirrorVisibility();
        }
    };

    public MxPositionIndicatorView(Context context) {
        super(context);
    }

    public MxPositionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxPositionIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bindImageView(ImageView imageView) {
        if (this.imageView == imageView) {
            return;
        }
        this.imageView = imageView;
        listenForLayout();
        mirrorVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the listener, so a reattached view adds it again and brings its
        // visibility up to date.
        if (imageView != null) {
            listenForLayout();
            mirrorVisibility();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    private void listenForLayout() {
        ViewTreeObserver observer = getViewTreeObserver();
        // Removing first keeps the listener from being added twice when bind and attach both run.
        observer.removeOnGlobalLayoutListener(layoutListener);
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    private void mirrorVisibility() {
        // With no image bound, the current visibility is left as it is. It is set only when it
        // differs from the image's.
        if (imageView != null && getVisibility() != imageView.getVisibility()) {
            setVisibility(imageView.getVisibility());
        }
    }
}
