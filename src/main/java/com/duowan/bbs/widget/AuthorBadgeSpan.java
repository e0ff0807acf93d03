/*
 * Draws a badge drawable in place of the text it covers, sized from the drawable or the text.
 * getSize sets the drawable's bounds and reports the line metrics and width, and draw then centres
 * the drawable vertically between the line's top and bottom.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws a small badge picture in place of the one placeholder character it covers, centred on the
 * line. A picture without a size of its own is drawn as a square the height of the text.
 */
public class AuthorBadgeSpan extends ReplacementSpan {

    private final Drawable drawable;

    public AuthorBadgeSpan(Context context, int drawableRes) {
        drawable = context.getResources().getDrawable(drawableRes);
    }

    private void setBounds(Paint paint) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // With no height of its own, the badge takes the text's ascent-to-descent height.
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : metrics.descent - metrics.ascent;
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : height;
        drawable.setBounds(0, 0, width, height);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // getSize sets the bounds each time, so they follow the current paint's text size before
        // draw uses them.
        setBounds(paint);
        if (fm != null) {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // The line metrics are the font's own, so the badge never makes the line taller; a
            // badge taller than the text overflows the line.
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        return drawable.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        canvas.save();
        // Example: a line from top 0 to bottom 40 and a 20-pixel badge give an offset of 10.
        canvas.translate(x, top + (bottom - top - drawable.getBounds().height()) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
