/*
 * Stands in for ZoomableDraweeView of Fresco's zoomable sample, which no Maven repository serves.
 * A DraweeView that draws its image through the zoom controller's transform and hands every touch
 * to that controller. While zoomed in it keeps the touches from its parent (a pager).
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;
import com.facebook.samples.gestures.TransformGestureDetector;

public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    private DefaultZoomableController zoomableController = new DefaultZoomableController(TransformGestureDetector.newInstance());

    public ZoomableDraweeView(Context context) {
        super(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomableController(DefaultZoomableController zoomableController) {
        this.zoomableController = zoomableController;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = zoomableController.onTouchEvent(event);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoomableController.getScaleFactor() > 1);
        }
        invalidate();
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(zoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
