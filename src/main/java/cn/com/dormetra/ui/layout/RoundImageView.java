/*
 * Clips the image to a circle or a rounded rectangle, then draws an unclipped badge on top, all in
 * onDraw. The clip path and bounds are rebuilt on every draw from the current size, so the setters
 * only store a value and invalidate. The badge's place comes from the horizontal and vertical
 * Gravity bits of badgePosition. Its radius is capped so the dot never grows wider than the view.
 */
package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * Avatar image. Drawn inside a circle by default, or inside a rounded rectangle once
 * setRectRadius is called (radius in dp, 0 gives a plain square). A badge dot of the given radius
 * (dp, 0 = no badge) is drawn over it, with an optional centred text such as an unread count.
 */
public class RoundImageView extends ImageView {
    /** Badge fill colour. */
    public static final int BADGE_COLOR = Color.RED;
    /** Badge place, as Gravity flags: the top right corner. */
    public static final int BADGE_POSITION = Gravity.TOP | Gravity.RIGHT;

    /** Negative: circle. */
    private float rectRadius = -1;
    private float badgeRadius;
    private String badgeText;
    private int badgeColor = BADGE_COLOR;
    private int badgePosition = BADGE_POSITION;

    /**
     * These are reused from draw to draw, so onDraw allocates nothing.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRectRadius(float radius) {
        rectRadius = radius;
        invalidate();
    }

    public void setBadgeRadius(float radius) {
        badgeRadius = radius;
        invalidate();
    }

    public void setBadgeText(String text) {
        badgeText = text;
        invalidate();
    }

    public void setBadgeColor(int color) {
        badgeColor = color;
        invalidate();
    }

    public void setBadgePosition(int gravity) {
        badgePosition = gravity;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        bounds.set(0, 0, width, height);
        clipPath.reset();
        if (rectRadius < 0) {
            // The circle fits the shorter side, so a wide view shows a centred round image with
            // the rest clipped away.
            clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        } else {
            float radius = dp(rectRadius);
            // E.g. 8 dp at density 2 gives 16-pixel corners, and 0 gives square corners.
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }
        // The save and restore keep the clip to the image alone, which lets the badge draw past
        // the clipped edge.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (badgeRadius > 0) {
            drawBadge(canvas, width, height);
        }
    }

    private void drawBadge(Canvas canvas, int width, int height) {
        // E.g. 10 dp at density 3 is 30 pixels, cut to 24 on a 48-pixel view so the dot fits.
        float radius = Math.min(dp(badgeRadius), Math.min(width, height) / 2f);
        float cx;
        float cy;
        // Masking keeps only the horizontal bits. Any value but LEFT or RIGHT, such as
        // CENTER_HORIZONTAL, centres the dot. LEFT and RIGHT place its edge against the view's
        // edge.
        switch (badgePosition & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                cx = radius;
                break;
            case Gravity.RIGHT:
                cx = width - radius;
                break;
            default:
                cx = width / 2f;
                break;
        }
        switch (badgePosition & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                cy = radius;
                break;
            case Gravity.BOTTOM:
                cy = height - radius;
                break;
            default:
                cy = height / 2f;
                break;
        }
        badgePaint.setColor(badgeColor);
        canvas.drawCircle(cx, cy, radius, badgePaint);
        if (!TextUtils.isEmpty(badgeText)) {
            // Text of three or more characters drops to 0.8 of the radius so it fits inside the
            // dot, while shorter text uses 1.2.
            textPaint.setTextSize(radius * (badgeText.length() > 2 ? 0.8f : 1.2f));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Shifting by half of ascent plus descent centres the glyphs vertically on cy.
            canvas.drawText(badgeText, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }
}
