/*
 * Pages a list of forums sideways and lays each page out as up to three rows of three cells, built
 * in code by the adapter. setData swaps the list, has every page rebuilt, and goes back to the
 * first page only when the sequence of ids differs. onMeasure sizes the whole pager from the
 * number of rows the list fills, capped at three, so every page gets the same height. Page changes
 * go to the index listener, and a cell tap goes to the item listener with the forum behind that
 * cell.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * The forums of one square group, paged sideways nine at a time (three rows of three). Its height
 * follows the rows the group needs, at most three.
 */
public class SquareHorizontalGridView extends ViewPager {
    private static final int COLUMNS = 3;
    private static final int ROWS = 3;
    /**
     * Nine cells per page; this value drives both the paging and the row cap in onMeasure.
     */
    private static final int PAGE_SIZE = COLUMNS * ROWS;

    public static class SquareForum {
        public int id;
        public String icon;
        public String name;
        public boolean attended;
    }

    public interface OnItemClickListener {
        void onItemClick(SquareForum item);
    }

    public interface SquareGridIndexListener {
        void onIndexChanged(int index);
    }

    private ArrayList<SquareForum> data = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private SquareGridIndexListener indexListener;

    public SquareHorizontalGridView(Context context) {
        this(context, null);
    }

    public SquareHorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new GridPagerAdapter());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indexListener != null) {
                    indexListener.onIndexChanged(position);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnIndexChangedListener(SquareGridIndexListener listener) {
        indexListener = listener;
    }

    /**
     * Other forums (another group in a recycled row) start again at the first page; the same
     * forums with new marks keep the page.
     */
    public void setData(ArrayList<SquareForum> data) {
        if (data == null) {
            data = new ArrayList<>();
        }
        // Compares the sizes first and then the ids position by position, stopping at the first
        // difference. E.g. the same three ids with a new attended flag leave changed false, so the
        // current page stays.
        boolean changed = data.size() != this.data.size();
        for (int i = 0; !changed && i < data.size(); i++) {
            changed = data.get(i).id != this.data.get(i).id;
        }
        this.data = data;
        getAdapter().notifyDataSetChanged();
        if (changed) {
            // The false jumps straight to page 0 with no scroll animation.
            setCurrentItem(0, false);
        }
        // The height in onMeasure depends on the list size, so a new layout pass is needed even
        // when the page count does not change.
        requestLayout();
    }

    public int getIndex() {
        return getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounds the forum count up to whole rows. E.g. 4 forums give (4 + 2) / 3 = 2 rows; 10
        // forums give 4 rows, capped at 3; an empty list gives height 0.
        int rows = Math.min(ROWS, (data.size() + COLUMNS - 1) / COLUMNS);
        int height = rows * getResources().getDimensionPixelSize(R.dimen.square_grid_cell_height);
        // The height is forced exactly, whatever the parent offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private class GridPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Rounds up to whole pages: 10 forums give (10 + 8) / 9 = 2 pages, and an empty list
            // gives 0.
            return (data.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every data change.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int cellHeight = getResources().getDimensionPixelSize(R.dimen.square_grid_cell_height);
            LinearLayout pageView = new LinearLayout(getContext());
            pageView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = null;
            for (int i = 0; i < PAGE_SIZE; i++) {
                // Position of this cell in the whole list; e.g. page 1, cell 0 is forum 9.
                int index = page * PAGE_SIZE + i;
                if (i % COLUMNS == 0) {
                    // A row is started only when its first cell has a forum, so a short last page
                    // has no empty rows. E.g. with 4 forums, cells 0 and 3 start rows, cells 4 and
                    // 5 become hidden fillers, and cell 6 ends the loop.
                    if (index >= data.size()) {
                        break;
                    }
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    pageView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
                }
                View cell = inflater.inflate(R.layout.square_grid_item, row, false);
                // Width 0 with equal weight splits the row into three equal columns.
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                if (index >= data.size()) {
                    // keeps the columns of the last row aligned
                    cell.setVisibility(INVISIBLE);
                    continue;
                }
                final SquareForum forum = data.get(index);
                SimpleDraweeView iconView = (SimpleDraweeView) cell.findViewById(R.id.square_item_icon);
                // A null or empty icon passes a null URI instead of parsing the string.
                iconView.setImageURI(forum.icon == null || forum.icon.length() == 0 ? null : Uri.parse(forum.icon));
                ((TextView) cell.findViewById(R.id.square_item_name)).setText(forum.name);
                // GONE rather than INVISIBLE, so the mark takes no space when the forum is not
                // attended.
                cell.findViewById(R.id.square_item_attended).setVisibility(forum.attended ? VISIBLE : GONE);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(forum);
                        }
                    }
                });
            }
            // The page view is also the key object, which is why isViewFromObject compares the two
            // directly.
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            container.removeView((View) object);
        }
    }
}
