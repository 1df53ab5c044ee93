package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Missing art: a frame around an image button drawn as a bare shape. It writes each shown child's
 * word (its contentDescription) in white over the child, within the child's content (the shape),
 * so the button says what it does; the word goes with the child when the code hides it, and,
 * being no view, takes no tap.
 */
public class WordFrameLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float wordSize;

    public WordFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        wordSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
    }

    /** A child drawn anew (another image, another word) has its word drawn anew too. */
    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CharSequence word = child.getContentDescription();
            if (child.getVisibility() == VISIBLE && word != null) {
                int room = child.getWidth() - child.getPaddingLeft() - child.getPaddingRight();
                paint.setTextSize(Math.min(wordSize, (float) room / word.length()));
                canvas.drawText(word.toString(), (child.getLeft() + child.getRight()) / 2f,
                        (child.getTop() + child.getBottom() - paint.ascent() - paint.descent()) / 2f, paint);
            }
        }
    }
}
