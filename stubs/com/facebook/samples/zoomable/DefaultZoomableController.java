/*
 * Stands in for DefaultZoomableController of Fresco's zoomable sample, which no Maven repository
 * serves. Keeps the view's zoom transform: pinch and pan through the gesture detector, and a
 * double tap that zooms to 2x about the tap or back to 1x. At 1x (the least) the image stays put,
 * so a swipe at 1x is left to the pager.
 */
package com.facebook.samples.zoomable;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.facebook.samples.gestures.TransformGestureDetector;

public class DefaultZoomableController {
    private final TransformGestureDetector gestureDetector;
    private final Matrix transform = new Matrix();
    private final float[] values = new float[9];
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;

    public DefaultZoomableController(TransformGestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean doubleTap = event.getEventTime() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()
                    && Math.hypot(event.getX() - lastTapX, event.getY() - lastTapY) < 100;
            if (doubleTap) {
                if (getScaleFactor() > 1) {
                    transform.reset();
                } else {
                    transform.postScale(2, 2, event.getX(), event.getY());
                }
            }
            lastTapTime = doubleTap ? 0 : event.getEventTime();
            lastTapX = event.getX();
            lastTapY = event.getY();
        }
        gestureDetector.onTouchEvent(event, transform);
        // No upper bound is set on zoom-in here, unlike Fresco's controller, which clamps the
        // scale between its minimum and maximum factors.
        if (getScaleFactor() <= 1) {
            transform.reset();
        }
        // Always true here; Fresco's controller returns false while disabled.
        return true;
    }

    public float getScaleFactor() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public Matrix getTransform() {
        return transform;
    }
}
