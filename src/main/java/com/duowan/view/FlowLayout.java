/*
 * Arranges children left to right in rows, starting a new row whenever the next child with its
 * margins would overflow the available width, then places the block of rows by a gravity.
 * onMeasure and layoutChildren run the same row-breaking pass. The first sizes the view to its
 * widest row and the sum of its row heights. The second repeats the pass against the final width,
 * records each row's width, height and first child index, then shifts all rows vertically and each
 * row horizontally by mGravity. Children must carry MarginLayoutParams, which the layout-params
 * overrides at the end see to.
 */
package com.duowan.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 流布局，设置多行排列
 */
public class FlowLayout extends ViewGroup {
    /**
     * Index of the gravity attribute within ATTRS, which is the value TypedArray.getIndex returns
     * for it.
     */
    private static final int   GRAVITY = 0;
    private static final int[] ATTRS   = {android.R.attr.gravity};

    /**
     * After setGravity this always holds one horizontal and one vertical part; the default puts
     * rows at the top-left.
     */
    private int mGravity = Gravity.TOP | Gravity.START;

    public FlowLayout(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // getIndexCount counts only attributes given in XML or the styles, so without a gravity
        // attribute setGravity is never called and the default above stays.
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        final int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case GRAVITY:
                    setGravity(a.getInt(attr, -1));
                    break;
                default:
                    break;
            }
        }
        a.recycle();
    }

    /**
     * 设置容器内容的位置
     */
    public void setGravity(int gravity) {
        // The comparison is made before the missing parts are filled in, so passing 0 while the
        // default is set still normalizes to TOP|START and requests a layout.
        if (mGravity != gravity) {
            // A gravity with no horizontal part gets START and one with no vertical part gets TOP;
            // for example CENTER_VERTICAL alone becomes CENTER_VERTICAL|START.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            mGravity = gravity;
            requestLayout();
        }
    }

    /**
     * 返回当前容器内容的位置
     */
    public int getGravity() {
        return mGravity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int childCount = getChildCount();
        // With no children the size is just the suggested minimum resolved against the specs.
        if (childCount == 0) {
            setMeasuredDimension(resolveSizeAndState(getSuggestedMinimumWidth(), widthMeasureSpec, 0),
                    resolveSizeAndState(getSuggestedMinimumHeight(), heightMeasureSpec, 0));
        } else {
            // 总宽高
            int width = getPaddingLeft() + getPaddingRight();
            int height = getPaddingTop() + getPaddingBottom();

            final int widthSize;
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            // 最大宽高
            int childRight = 0;
            int childBottom = 0;

            // Room left for rows after horizontal padding. With an UNSPECIFIED width there is no
            // limit, this value goes unused, and all children go on one row.
            widthSize = widthMode != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(widthMeasureSpec) - width : 0;

            int lineWidth = 0;
            int lineHeight = 0;
            int lineChildCount = 0;

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                // Each child is measured against the whole parent spec with nothing marked as
                // used, so a single child may measure as wide as the full width.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                // A row breaks only when it already holds a child, so a child wider than widthSize
                // still gets a row of its own. Example: widthSize 300 and children 120, 120 and
                // 120 wide give rows of 240 and 120, so childRight ends at 240.
                if (widthMode != MeasureSpec.UNSPECIFIED && lineChildCount > 0
                        && lineWidth + childWidth > widthSize) {
                    childRight = Math.max(childRight, lineWidth);
                    childBottom += lineHeight;
                    lineWidth = 0;
                    lineHeight = 0;
                    lineChildCount = 0;
                }

                lineWidth += childWidth;
                int childHeight = child.getMeasuredHeight() + lp.topMargin;
                // A row is as tall as its tallest child, counting top and bottom margins.
                lineHeight = Math.max(lineHeight, childHeight + lp.bottomMargin);
                lineChildCount++;
            }

            // Closes the last row, which the loop never flushes.
            if (lineChildCount > 0) {
                childRight = Math.max(childRight, lineWidth);
                childBottom += lineHeight;
            }

            width += childRight;
            height += childBottom;

            // Padding plus content, raised to the minimum size, then fitted to the parent's specs.
            setMeasuredDimension(
                    resolveSizeAndState(Math.max(width, getMinimumWidth()), widthMeasureSpec, 0),
                    resolveSizeAndState(Math.max(height, getMinimumHeight()), heightMeasureSpec, 0));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // l, t, r and b are in the parent's coordinates. Only their differences are used, and
        // children are placed relative to this view starting at its padding.
        layoutChildren(l, t, r, b);
    }

    /**
     * 精确布局每个子控件
     */
    void layoutChildren(int l, int t, int r, int b) {
        // Rows are recomputed from the laid-out width rather than kept from onMeasure. There is no
        // UNSPECIFIED case here, so rows break against the final width, which can differ from the
        // measured one.
        final int childCount = getChildCount();
        final int width = r - l - getPaddingLeft() - getPaddingRight();
        final int height = b - t - getPaddingBottom() - getPaddingTop();
        int childBottom = 0;

        // 每行内容高度
        List<Integer> lineHeightList = new ArrayList<>();
        // 每行内容宽度
        List<Integer> lineWidthList = new ArrayList<>();
        // 每行首个子控件的位置
        List<Integer> lineChildHead = new ArrayList<>();
        // Each entry is the index of a row's first child. childCount is appended after the loop,
        // so row i covers indices from head[i] up to head[i+1], and this list has one more entry
        // than the two size lists.
        lineChildHead.add(0);

        int lineWidth = 0;
        int lineHeight = 0;
        int lineChildCount = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            if (lineChildCount > 0 && lineWidth + childWidth > width) {
                childBottom += lineHeight;

                lineHeightList.add(lineHeight);
                lineWidthList.add(lineWidth);
                // i is a raw child index, so GONE children that fall inside a row's range are
                // skipped again when placing.
                lineChildHead.add(i);

                lineWidth = 0;
                lineHeight = 0;
                lineChildCount = 0;
            }

            lineWidth += childWidth;
            int childHeight = child.getMeasuredHeight() + lp.topMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.bottomMargin);
            lineChildCount++;
        }

        // With no visible children nothing is placed.
        if(lineChildCount > 0){
            childBottom += lineHeight;

            lineHeightList.add(lineHeight);
            lineWidthList.add(lineWidth);
            lineChildHead.add(childCount);

            int childTop = getPaddingTop();

            // 控制每行内容相对FlowLayout的位置
            if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                childTop += (height - childBottom) / 2;
            } else if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                childTop += height - childBottom;
            }

            // 控制每行中的每个子控件相对FlowLayout的位置
            for (int i = 0; i < lineChildHead.size() - 1; i++) {
                int childLeft = getPaddingLeft();

                // Each row is shifted by its own leftover room: a width of 300 and a 240-wide row
                // give 30 for CENTER_HORIZONTAL and 60 for RIGHT. Masked this way, START and END
                // reduce to LEFT and RIGHT, so layout direction is not taken into account.
                if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    childLeft += (width - lineWidthList.get(i)) / 2;
                } else if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                    childLeft += width - lineWidthList.get(i);
                }
                for (int j = lineChildHead.get(i); j < lineChildHead.get(i + 1); j++) {
                    View child = getChildAt(j);
                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    int tl = childLeft + lp.leftMargin;
                    // Each child sits at its row's top plus its own top margin; children are not
                    // aligned with one another within a row.
                    int tt = childTop + lp.topMargin;
                    child.layout(tl, tt, tl + child.getMeasuredWidth(), tt + child.getMeasuredHeight());
                    childLeft += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
                }
                childTop += lineHeightList.get(i);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children from XML get margin params, so the casts in measuring and layout succeed.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes addView convert them through
        // generateLayoutParams(ViewGroup.LayoutParams), which keeps their width and height.
        return p instanceof MarginLayoutParams;
    }
}
