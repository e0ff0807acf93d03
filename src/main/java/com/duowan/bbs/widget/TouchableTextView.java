/*
 * Gives a TextView span taps without a movement method. onTouchEvent finds the ClickableSpan under
 * the down point and calls its onClick if the finger lifts on that same span. Touches that start
 * off any span go to normal TextView handling, and so to the click listener. UserClickSpan is a
 * ClickableSpan that hands itself, with its data, to a TextClickListener, and it is drawn in the
 * link colour without an underline.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView whose name spans can be tapped. A tap on a UserClickSpan delivers that span to its
 * listener; a tap anywhere else delivers the view itself to the listener set with
 * setOnClickListener(TextClickListener).
 */
public class TouchableTextView extends TextView {

    public interface TextClickListener {
        void onClick(Object target);
    }

    /**
     * A span carrying some data (e.g. a uid); tapping it reports the span itself.
     */
    public static class UserClickSpan extends ClickableSpan {
        private final Object data;
        private final TextClickListener listener;

        public UserClickSpan(Object data, TextClickListener listener) {
            this.data = data;
            this.listener = listener;
        }

        public Object getData() {
            return data;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick(this);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }

    private ClickableSpan pressedSpan;

    public TouchableTextView(Context context) {
        super(context);
    }

    public TouchableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final TextClickListener listener) {
        // A null listener clears the click listener.
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(TouchableTextView.this);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The span is chosen once per gesture, at the down; the later events are judged
            // against it.
            pressedSpan = spanAt(event);
        }
        if (pressedSpan == null) {
            return super.onTouchEvent(event);
        }
        // A touch that starts on a span belongs to the span; the view's own click does not fire.
        if (action == MotionEvent.ACTION_UP) {
            // Dragging off the span before lifting drops the tap.
            if (spanAt(event) == pressedSpan) {
                pressedSpan.onClick(this);
            }
            pressedSpan = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressedSpan = null;
        }
        // Consuming every event of a span gesture keeps TextView from also handling it.
        return true;
    }

    private ClickableSpan spanAt(MotionEvent event) {
        Layout layout = getLayout();
        // With no layout yet, or plain unspanned text, no span can be hit.
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        // Converts view coordinates to layout coordinates by removing the padding and adding the
        // scroll.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // A tap left of the line's text or past its end is on no character, so it hits no span.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        // The nearest boundary may lie right of x: the character under x is the one before it.
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > x) {
            offset--;
        }
        Spanned text = (Spanned) getText();
        // getSpans also returns spans that only touch offset, e.g. one that ends exactly there,
        // hence the half-open range check.
        for (ClickableSpan span : text.getSpans(offset, offset, ClickableSpan.class)) {
            if (text.getSpanStart(span) <= offset && offset < text.getSpanEnd(span)) {
                return span;
            }
        }
        return null;
    }
}
