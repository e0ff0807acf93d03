/*
 * Stands in for TransformGestureDetector of Fresco's zoomable sample, which no Maven repository
 * serves. Turns the moves of one or two fingers into a pan and a pinch scale about the fingers'
 * centre. The starting point is taken again whenever a finger goes down or up.
 */
package com.facebook.samples.gestures;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Fresco's detector reports begin, update and end to a listener and also tracks rotation; this
 * stub ignores rotation and writes pan and scale straight into the caller's matrix.
 */
public class TransformGestureDetector {
    private float lastX;
    private float lastY;
    private float lastSpan;

    public static TransformGestureDetector newInstance() {
        return new TransformGestureDetector();
    }

    /**
     * Applies the move since the previous event to transform.
     */
    public void onTouchEvent(MotionEvent event, Matrix transform) {
        int count = Math.min(event.getPointerCount(), 2);
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int used = 0;
        for (int i = 0; i < count; i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                used++;
            }
        }
        if (used == 0) {
            return;
        }
        x /= used;
        y /= used;
        float span = used == 2 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            transform.postTranslate(x - lastX, y - lastY);
            if (span > 0 && lastSpan > 0) {
                transform.postScale(span / lastSpan, span / lastSpan, x, y);
            }
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
    }
}
