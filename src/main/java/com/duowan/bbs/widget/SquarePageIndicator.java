/*
 * Draws count evenly spaced dots centred across the view. The dot at index gets the highlight
 * colour and the rest get the dot colour. setCount and setIndex only store their value and request
 * a redraw. Nothing bounds index, so a value outside 0..count-1 leaves every dot unhighlighted.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.duowan.bbs.R;

/**
 * A row of page dots under a square group, the current page's dot highlighted. A single page
 * draws nothing.
 */
public class SquarePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int count;
    private int index;

    public SquarePageIndicator(Context context) {
        this(context, null);
    }

    public SquarePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Dot radius is 3dp and the centre-to-centre spacing is 10dp, both in pixels for this
        // screen.
        radius = 3 * density;
        spacing = 10 * density;
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the dot diameter plus one spacing, 16dp in all; resolveSize lets the parent's
        // spec cap or override that height.
        int height = (int) (radius * 2 + spacing);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count <= 1) {
            return;
        }
        // Centres the row of dot centres: four dots span three spacings, 30dp, so the first one
        // sits (width − 30dp) / 2 from the left edge.
        float left = (getWidth() - (count - 1) * spacing) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(getResources().getColor(i == index ? R.color.home_tab_selected : R.color.home_indicator_dot));
            canvas.drawCircle(left + i * spacing, y, radius, paint);
        }
    }
}
