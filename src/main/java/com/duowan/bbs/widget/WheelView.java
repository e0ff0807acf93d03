/*
 * Builds a column of fixed-height text rows for the numbers 1 to count, with one blank row above
 * and below so the first and last numbers can sit in the middle of the three-row window.
 * setItemsCount rebuilds the rows. setSeletion clamps the index, recolours the rows, scrolls that
 * row to the middle and notifies the listener. After a touch ends, snapTask polls the scroll
 * position until it settles and then snaps to the nearest row through setSeletion.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Vertical picker wheel of the items "1" to "n": three rows show, the middle one is the selection.
 * A drag snaps to the nearest row when it stops, a tap on a row selects it; every selection, also
 * one made through setSeletion, is reported with its 0-based index.
 */
public class WheelView extends ScrollView {

    /**
     * The number of blank rows above and below; the window shows OFFSET * 2 + 1 rows.
     */
    private static final int OFFSET = 1;

    private final LinearLayout itemsLayout;
    /**
     * 40dp rounded to whole pixels, e.g. 120 at density 3; snapped scroll positions are multiples
     * of it.
     */
    private final int itemHeight;
    private final ArrayList<String> items = new ArrayList<String>();
    private int selectedIndex;
    private OnWheelViewListener listener;

    private final Runnable snapTask = new Runnable() {
        // Starts at -1 so the first run never matches and always waits one more round.
        private int lastScrollY = -1;

        @Override
        public void run() {
            // The view is still moving since the last check, so it looks again in 50ms. It snaps
            // only once two checks 50ms apart see the same position.
            if (lastScrollY != getScrollY()) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            lastScrollY = -1;
            // Because of the blank top row, a scroll of k rows centres item k. E.g. scroll 130
            // with 120px rows gives round(1.08) = 1, the second item.
            setSeletion(Math.round(getScrollY() / (float) itemHeight));
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        itemHeight = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(itemsLayout);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    public void setItemsCount(int count) {
        items.clear();
        itemsLayout.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            itemsLayout.addView(createItemView(null, -1));
        }
        for (int i = 0; i < count; i++) {
            items.add(String.valueOf(i + 1));
            itemsLayout.addView(createItemView(items.get(i), i));
        }
        for (int i = 0; i < OFFSET; i++) {
            itemsLayout.addView(createItemView(null, -1));
        }
        // Starts at item 0 without scrolling or notifying the listener.
        selectedIndex = 0;
        refreshItems();
    }

    public void setSeletion(int index) {
        if (items.isEmpty()) {
            return;
        }
        // Clamped to the items, e.g. 7 with 5 items becomes 4.
        selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        refreshItems();
        // Posted, so the scroll runs later on the message queue, after the listener below has
        // already been called.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, selectedIndex * itemHeight);
            }
        });
        // Fires on every call, including the snap after a drag that ends on the same row.
        if (listener != null) {
            listener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to three rows, whatever the parent asks.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (OFFSET * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Removing first keeps a single pending check per release.
            removeCallbacks(snapTask);
            postDelayed(snapTask, 50);
        }
        return super.onTouchEvent(ev);
    }

    private TextView createItemView(String text, final int index) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        view.setText(text);
        // Blank rows get index -1 and no click listener.
        if (index >= 0) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSeletion(index);
                }
            });
        }
        return view;
    }

    private void refreshItems() {
        for (int i = 0; i < items.size(); i++) {
            ((TextView) itemsLayout.getChildAt(i + OFFSET)).setTextColor(i == selectedIndex ? Color.BLACK : Color.GRAY);
        }
    }

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }
}
