/*
 * Draws a red dot over the radio button's normal look, in its top-right corner inside the padding.
 * The size comes from a dp radius that is turned into pixels on every draw.
 */
package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 带提示红点的RadioButton：半径大于0时在右上角画一个实心圆点。
 */
public class RadioButtonWithBadge extends RadioButton {
	private float radius = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadioButtonWithBadge(Context context) {
		super(context);
		paint.setColor(Color.RED);
	}

	public RadioButtonWithBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
	}

	/** @param radius 圆点半径（dp），0表示不显示 */
	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (radius > 0) {
			float r = radius * getResources().getDisplayMetrics().density;
			// The centre sits one radius in from the right and top padding edges, so the whole dot
			// stays inside the padded area.
			canvas.drawCircle(getWidth() - getPaddingRight() - r, getPaddingTop() + r, r, paint);
		}
	}
}
