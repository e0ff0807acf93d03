/*
 * Shows a scrollable column of tappable text rows, one per thread type, and keeps at most one of
 * them marked as selected. setTypes rebuilds the rows from parallel id and label lists and marks
 * the starting row. A tap goes through select, which updates selectedIndex and the selected state
 * of every row, and then hands the listener the parsed id and the label at that position. show,
 * called after layout, reads the same selectedIndex to scroll the marked row into view.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.bbs.R;

import java.util.ArrayList;

/**
 * Inline panel listing the thread types, one row each; the selected row is marked. A tap selects
 * the row and reports its id (the key as an int) and label.
 */
public class SelectThreadTypeView extends ScrollView {

    public interface OnSelectTypeListener {
        void onTypeSelected(int id, String label);
    }

    /**
     * Single vertical child of the scroll view; its children are the rows, in the same order as
     * ids and labels.
     */
    private final LinearLayout container;
    private ArrayList<String> ids = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<>();
    private int selectedIndex;
    private OnSelectTypeListener listener;

    public SelectThreadTypeView(Context context) {
        this(context, null);
    }

    public SelectThreadTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSelectTypeListener(OnSelectTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Rows are built from labels alone, so ids must hold at least as many entries as labels for a
     * tap to find its id. Earlier rows are removed first, so a second call replaces the list.
     */
    public void setTypes(ArrayList<String> ids, ArrayList<String> labels, int selectedIndex) {
        this.ids = ids;
        this.labels = labels;
        container.removeAllViews();
        // 12dp converted to pixels for this screen, e.g. 36px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            TextView row = new TextView(getContext());
            row.setText(labels.get(i));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Colour and background are state selectors, so a row's look follows the selected flag
            // that select sets.
            row.setTextColor(getResources().getColorStateList(R.color.compose_tab_text_selector));
            row.setBackgroundResource(R.drawable.compose_tab_selector);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the row before reporting, so a listener that reads the view already
                    // sees the new selection.
                    select(index);
                    if (listener != null) {
                        listener.onTypeSelected(Integer.parseInt(SelectThreadTypeView.this.ids.get(index)),
                                SelectThreadTypeView.this.labels.get(index));
                    }
                }
            });
            container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        select(selectedIndex);
    }

    /**
     * Brings the selected row into view; called once the panel is visible and laid out.
     */
    public void show() {
        // getChildAt gives null for an index outside the rows, e.g. before setTypes, and then
        // nothing scrolls.
        View row = container.getChildAt(selectedIndex);
        if (row != null) {
            smoothScrollTo(0, row.getTop());
        }
    }

    /**
     * Sets the flag on every row, so at most one stays selected; an index outside the rows clears
     * them all.
     */
    private void select(int index) {
        selectedIndex = index;
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setSelected(i == index);
        }
    }
}
