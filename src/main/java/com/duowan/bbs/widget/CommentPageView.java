/*
 * A page picker made of a wheel of page numbers and cancel, confirm, first and last buttons. The
 * wheel uses 0-based indexes while currentPage and the listener use 1-based page numbers, so index
 * equals page minus 1 throughout. Scrolling the wheel only records selectedPage. Only confirm,
 * first and last change currentPage, and every button reports a page and a changed flag to
 * PageSelectListener. setPageInfo must run after inflation, since it drives wheelView.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.duowan.bbs.R;

public class CommentPageView extends LinearLayout implements View.OnClickListener {

    private int totalPage;
    private int currentPage;
    private int selectedPage;

    private WheelView wheelView;
    private PageSelectListener pageListener;

    public CommentPageView(Context context) {
        this(context, null);
    }

    public CommentPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.comment_page_view, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_first_page).setOnClickListener(this);
        findViewById(R.id.tv_last_page).setOnClickListener(this);

        wheelView = (WheelView) findViewById(R.id.wheel_view);
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // Records the index only; nothing is reported until a button is pressed.
                selectedPage = selectedIndex;
            }
        });
    }

    public void setOnSelectPageListener(PageSelectListener listener) {
        pageListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            // Cancel discards the wheel choice. It resets selectedPage to the current page's
            // index, reports the current page with changed false, and turns the wheel back.
            selectedPage = currentPage - 1;
            if (pageListener != null) {
                pageListener.onPageSelected(currentPage, false);
            }
            wheelView.setSeletion(selectedPage);
        } else if (id == R.id.tv_first_page) {
            boolean changed = currentPage != 1;
            selectedPage = 0;
            currentPage = 1;
            if (pageListener != null) {
                pageListener.onPageSelected(currentPage, changed);
            }
            wheelView.setSeletion(selectedPage);
        } else if (id == R.id.tv_last_page) {
            // Example: on page 3 of 7, this gives changed true, selectedPage 6 and currentPage 7.
            boolean changed = currentPage != totalPage;
            selectedPage = totalPage - 1;
            currentPage = totalPage;
            if (pageListener != null) {
                pageListener.onPageSelected(currentPage, changed);
            }
            wheelView.setSeletion(selectedPage);
        } else if (id == R.id.tv_confirm) {
            // Converts the wheel index to a page number. Example: index 4 becomes page 5, reported
            // as changed unless page 5 was already current.
            boolean changed = currentPage != (selectedPage + 1);
            currentPage = selectedPage + 1;
            if (pageListener != null) {
                pageListener.onPageSelected(currentPage, changed);
            }
        }
    }

    public void setPageInfo(int currentPage, int totalPage) {
        // The wheel's items are rebuilt only when the total changes; the position is always
        // re-synced below.
        if (this.totalPage != totalPage) {
            wheelView.setItemsCount(totalPage);
        }
        this.currentPage = currentPage;
        this.totalPage = totalPage;
        scrollWheelToPage();
    }

    public void scrollWheelToPage() {
        wheelView.setSeletion(currentPage - 1);
    }

    public int getTotalPage() {
        return totalPage;
    }

    public interface PageSelectListener {
        void onPageSelected(int selectedPage, boolean changed);
    }
}
