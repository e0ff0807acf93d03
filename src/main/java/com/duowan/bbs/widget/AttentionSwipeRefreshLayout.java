/*
 * A SwipeRefreshLayout whose "can the content still scroll up" check can be replaced by a handler.
 * When a handler is set, its answer decides whether a pull-down starts a refresh; when it is null,
 * the default check is used.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class AttentionSwipeRefreshLayout extends SwipeRefreshLayout {
    public AttentionSwipeRefreshLayout(Context context) {
        super(context);
    }

    public AttentionSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ChildScrollUpHandler childScrollUpHandler;

    @Override
    public boolean canChildScrollUp() {
        if (childScrollUpHandler != null) {
            return childScrollUpHandler.isChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    public void setCanChildScrollUpHandler(ChildScrollUpHandler handler) {
        childScrollUpHandler = handler;
    }

    public interface ChildScrollUpHandler {
        boolean isChildScrollUp();
    }
}
