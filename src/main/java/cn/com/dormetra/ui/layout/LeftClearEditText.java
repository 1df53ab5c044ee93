/*
 * Keeps the content at the left in every state, because the parent calls setIsLeft from its
 * constructor, on each focus change and from callers.
 */
package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ClearEditText whose content always sits at the left.
 */
public class LeftClearEditText extends ClearEditText {

    public LeftClearEditText(Context context) {
        super(context);
    }

    public LeftClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setIsLeft(boolean isLeft) {
        // The argument is ignored, so the parent's centred, empty-and-idle look never applies.
        super.setIsLeft(true);
    }
}
