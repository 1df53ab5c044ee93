package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root frame of the chat/conference screen; its owner gives it the height taken by the status and
 * action bars as the top inset (and as top padding).
 */
public class MxFitsSystemWindowsFrameLayout extends FrameLayout {
    private int topInset = 0;

    public MxFitsSystemWindowsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopInset(int topInset) {
        if (this.topInset != topInset) {
            this.topInset = topInset;
            requestLayout();
        }
    }

    public int getTopInset() {
        return topInset;
    }
}
