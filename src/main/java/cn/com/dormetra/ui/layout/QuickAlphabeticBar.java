/*
 * Splits the height into letters.size() equal slots. The same slots centre each drawn letter and
 * turn a touch's y into an index. chosen links the two: touch handling sets it and asks for a
 * repaint, and onDraw paints that letter blue and bold. The listener and the hint are updated only
 * when the index changes, so a finger resting on one slot reports once.
 */
package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Index bar at the side of a list. The letters are drawn top to bottom in equal slots; touching
 * or sliding over a slot reports its letter once per change and shows it in the hint view, which
 * is hidden again when the finger lifts.
 */
public class QuickAlphabeticBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    /** The letters shown; owners may replace the contents. */
    public List<String> letters = new ArrayList<>(Arrays.asList("↑", "☆", "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
            "X", "Y", "Z", "#"));

    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /** Index of the letter under the finger, -1 when not touched. */
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QuickAlphabeticBar(Context context) {
        this(context, null);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = letters.size();
        if (count == 0) {
            return;
        }
        // E.g. a height of 580 with the 29 default letters gives 20-pixel slots.
        float slot = getHeight() / (float) count;
        float maxSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        // The text fills 80% of a slot but never goes above 14 scaled pixels, so a short bar
        // shrinks the letters and a tall one keeps them at that size.
        paint.setTextSize(Math.min(slot * 0.8f, maxSize));
        float x = getWidth() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == chosen ? Color.BLUE : Color.DKGRAY);
            paint.setFakeBoldText(i == chosen);
            // ascent is negative, so subtracting the mean of ascent and descent moves the baseline
            // down until the glyphs are centred on the slot's middle.
            float y = slot * i + slot / 2f - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(letters.get(i), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = letters.size();
        // E.g. y 95 on a 580-pixel bar with 29 letters gives (int) 4.75 = 4, the slot of "C". A
        // zero height gives -1, so no slot is chosen.
        int index = getHeight() == 0 ? -1 : (int) (event.getY() / getHeight() * count);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // An index past either end, from a finger slid off the bar, leaves the last letter
                // chosen and the hint showing it.
                if (index != chosen && index >= 0 && index < count) {
                    chosen = index;
                    String letter = letters.get(index);
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letter);
                    }
                    if (textView != null) {
                        textView.setText(letter);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                return true;
        }
        // Any other action goes to the default View handling.
        return super.onTouchEvent(event);
    }
}
