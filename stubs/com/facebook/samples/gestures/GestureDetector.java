/*
 * Stands in for the tap helper of Fresco's zoomable sample, which no Maven repository serves.
 * Reports a single tap once no second tap follows (a double tap zooms instead) and a long press.
 */
package com.facebook.samples.gestures;

import android.content.Context;
import android.view.MotionEvent;

public class GestureDetector {

    public interface ClickListener {
        boolean onClick();

        boolean onLongClick();
    }

    private final android.view.GestureDetector detector;
    private ClickListener clickListener;

    public static GestureDetector newInstance(Context context) {
        return new GestureDetector(context);
    }

    private GestureDetector(Context context) {
        detector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return clickListener != null && clickListener.onClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onLongClick();
                }
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
