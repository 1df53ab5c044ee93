package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search box. A clear (x) icon shows at the right while the box is focused and holds text, and a
 * tap on it empties the box. The content sits centred while the box is idle and empty, and at the
 * left while editing or holding text (setIsLeft).
 */
public class ClearEditText extends EditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = context.getResources().getDrawable(android.R.drawable.ic_delete);
        }
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        setIsLeft(length() > 0);
    }

    /** true: content at the left (editing); false: centred. */
    public void setIsLeft(boolean isLeft) {
        setGravity(Gravity.CENTER_VERTICAL | (isLeft ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL));
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
        setIsLeft(focused || length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the TextView constructor before clearDrawable is set.
        if (clearDrawable != null) {
            setClearIconVisible(hasFocus() && text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int right = getWidth() - getPaddingRight();
            if (event.getX() <= right && event.getX() >= right - clearDrawable.getBounds().width()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
