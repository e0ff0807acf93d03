/*
 * WebView that sorts each scroll change into reaching the bottom, sitting at the top, or ordinary
 * scrolling, and reports exactly one of them to the listener if one is set. Bottom is checked
 * first, so a page that ends exactly at the view's bottom edge while scrolled to the top reports
 * onPageEnd.
 */
package com.duowan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollWebView extends WebView {
    
    public OnScrollChangeListener listener;
    
    public ScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollWebView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 网页内容总高度
        float webcontent = getContentHeight() * getScale();
        // 当前可见区域底部位置
        float webnow = getHeight() + getScrollY();
        if (listener != null) {
            // Bottom means within 1 px: a content height of 2000 at scale 1.5 gives 3000, and a
            // view 800 high at scrollY 2200 also reaches 3000, so onPageEnd fires.
            if (Math.abs(webcontent - webnow) < 1) {
                listener.onPageEnd(l, t, oldl, oldt);
            } else if (getScrollY() == 0) {
                listener.onPageTop(l, t, oldl, oldt);
            } else {
                listener.onScrollChanged(l, t, oldl, oldt);
            }
        }

    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    public interface OnScrollChangeListener {
        /**
         * 有滑动
         */
        public void onScrollChanged(int l, int t, int oldl, int oldt);

        /**
         * 顶端
         */
        public void onPageTop(int l, int t, int oldl, int oldt);

        /**
         * 底端
         */
        public void onPageEnd(int l, int t, int oldl, int oldt);
    }
}
