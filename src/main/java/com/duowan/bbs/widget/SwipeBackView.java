/*
 * Watches the touches passing to its children and takes over a drag once it moves right past the
 * touch slop and at least twice as far sideways as vertically. onInterceptTouchEvent records the
 * down point and decides on the takeover; onTouchEvent judges the release and calls the listener.
 * The two share downX, downY and swiping.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Container that reports a swipe to the right (mostly horizontal, longer than a quarter of its
 * width) as a wish to go back. Vertical drags are left to the children.
 */
public class SwipeBackView extends FrameLayout {

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;
    private OnSwipeBackListener listener;

    public SwipeBackView(Context context) {
        this(context, null);
    }

    public SwipeBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // E.g. dx 40 and dy 15 pass (40 > 30) once dx is past the slop; dx 40 and dy 25 do
                // not.
                if (dx > touchSlop && dx > Math.abs(dy) * 2) {
                    swiping = true;
                }
                break;
        }
        // Returning true takes the rest of the gesture: the children get a cancel, and later
        // events come to onTouchEvent with downX and downY still from the intercepted down.
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Claiming the down keeps the gesture's later events coming here when no child
                // took them.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                swiping = false;
                // Integer division: on a view 1080px wide, the drag must exceed 270px.
                if (dx > getWidth() / 4 && dx > Math.abs(dy) * 2 && listener != null) {
                    listener.onSwipeBack();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return true;
        }
        return true;
    }

    public interface OnSwipeBackListener {
        void onSwipeBack();
    }
}
