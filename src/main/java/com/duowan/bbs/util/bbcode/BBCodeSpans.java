/*
 * Four span types that lay out and draw BBCode content inside a text view: a tappable link or
 * image, a fixed-size picture that stands in for its characters, a quote block with background and
 * indent, and extra space below a paragraph. Spans reach back to the view only through
 * UrlSpan.onClick. PictureSpan's size and drawable are package fields that other code sets, and
 * draw reads them afresh each time.
 */
package com.duowan.bbs.util.bbcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;
import android.view.View;

/**
 * The spans BBCodeView builds its text from.
 */
public class BBCodeSpans {

    /**
     * A link or an image: a tap reports the url to the BBCodeView it sits in.
     */
    public static class UrlSpan extends ClickableSpan {
        private final String url;
        private final String thumbnailUrl;

        public UrlSpan(String url, String thumbnailUrl) {
            this.url = url;
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public void onClick(View widget) {
            // Taps in any other view are ignored; thumbnailUrl is reported here but has no getter.
            if (widget instanceof BBCodeView) {
                ((BBCodeView) widget).onUrlClick(url, thumbnailUrl);
            }
        }
    }

    /**
     * A picture of a fixed size standing on the baseline: the loaded drawable, or a plain box
     * until it comes; with an optional icon drawn in its middle (the video mark).
     */
    public static class PictureSpan extends ReplacementSpan {
        /**
         * Package-private and not final, so code in this package can resize the picture or supply
         * the drawable after the span is built.
         */
        int width;
        int height;
        Drawable drawable;
        private final Drawable overlay;
        private final int boxColor;

        public PictureSpan(int width, int height, Drawable overlay, int boxColor) {
            this.width = width;
            this.height = height;
            this.overlay = overlay;
            this.boxColor = boxColor;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // fm is null when only the width is wanted. Otherwise ascent and top of -height with
            // descent and bottom 0 reserve the full height above the baseline and nothing below.
            if (fm != null) {
                fm.ascent = fm.top = -height;
                fm.descent = fm.bottom = 0;
            }
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            int left = (int) x;
            if (drawable != null) {
                // Bounds are set on every draw, so a resized span or a newly supplied drawable
                // shows at the current size; the bottom edge is the baseline y.
                drawable.setBounds(left, y - height, left + width, y);
                drawable.draw(canvas);
            } else {
                // The paint is shared with the text, so its colour is restored after the box.
                int color = paint.getColor();
                paint.setColor(boxColor);
                canvas.drawRect(left, y - height, left + width, y, paint);
                paint.setColor(color);
            }
            if (overlay != null) {
                // The icon keeps its own size but never exceeds the picture, and is centred: a
                // 64x64 icon in a 300x200 picture sits 118 px in and 68 px down.
                int w = Math.min(overlay.getIntrinsicWidth(), width), h = Math.min(overlay.getIntrinsicHeight(), height);
                int l = left + (width - w) / 2, t = y - height + (height - h) / 2;
                overlay.setBounds(l, t, l + w, t + h);
                overlay.draw(canvas);
            }
        }
    }

    /**
     * A quoted block: its lines on the background colour, indented by the padding.
     */
    public static class QuoteSpan implements LineBackgroundSpan, LeadingMarginSpan {
        private final int color;
        private final int padding;

        public QuoteSpan(int color, int padding) {
            this.color = color;
            this.padding = padding;
        }

        @Override
        public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                                   CharSequence text, int start, int end, int lnum) {
            // Fills the whole line from left to right and top to bottom; the paint's colour is put
            // back for the text drawn after.
            int old = p.getColor();
            p.setColor(color);
            c.drawRect(left, top, right, bottom, p);
            p.setColor(old);
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // The same indent applies to the first and the later lines of a paragraph.
            return padding;
        }

        /**
         * Draws nothing; the margin is only empty space.
         */
        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
        }
    }

    /**
     * Set on a newline: the line it ends gets the paragraph spacing below it.
     */
    public static class ParagraphSpan implements LineHeightSpan {
        private final int spacing;

        public ParagraphSpan(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            // Called for each line the span covers; only the line ending where the span ends, the
            // one holding the newline, grows. With spacing 12 a descent of 5 becomes 17, and
            // bottom grows too so both height measures agree. Text that is not Spanned gets
            // nothing.
            if (text instanceof Spanned && end == ((Spanned) text).getSpanEnd(this)) {
                fm.descent += spacing;
                fm.bottom += spacing;
            }
        }
    }
}
