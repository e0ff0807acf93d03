/*
 * Manages a full-screen popup with two filter panels, only one of which is shown at a time: a
 * wrapping set of game chips and a vertical list of status rows. Data lists are supplied through
 * setGameData and setStatusData before show. show builds each panel's views the first time it
 * finds that panel empty, switches to the panel named by mCurrentDialog and drops the popup below
 * an anchor view. Tapping an item reports its type and index to OnDialogListener and hides the
 * popup, and every dismissal reports close.
 */
package com.duowan.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.api.event.GetGameEvent;
import com.duowan.dwegame.R;

import java.util.ArrayList;

public class FilterDialog {
    private Context mContext;
    private LinearLayout mLineBlock;
    private View mLeftLine;
    private View mRightLine;
    private FlowLayout mGameFilterBlock;
    private LinearLayout mStatusFilterBlock;
    private LinearLayout mContainer;
    private OnDialogListener mListener;
    private ArrayList<GetGameEvent.Game> mGameData;
    private ArrayList<String> mStatusData;
    /**
     * Panel that the next show displays, FILTER_TYPE_GAME or FILTER_TYPE_STATUS; any other value
     * leaves panel visibility as it was last set.
     */
    private int mCurrentDialog;
    public View mView;
    private PopupWindow win;
    public static final int FILTER_TYPE_GAME = 1;
    public static final int FILTER_TYPE_STATUS = 2;

    /**
     * The popup is sized to match its parent in width and height. Its dismiss listener forwards
     * every dismissal to the listener's close, whether it comes from hide or from elsewhere.
     */
    public FilterDialog(Context context, int defaultDialogType) {
        win = new PopupWindow(context);
        mCurrentDialog = defaultDialogType;
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.match_filter, null);
        initView();
        win.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        win.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        win.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mListener != null) {
                    mListener.close();
                }
            }
        });
    }

    private void initView() {
        mLineBlock = (LinearLayout)mView.findViewById(R.id.ll_line_block);
        mLeftLine = mView.findViewById(R.id.line_left);
        mRightLine = mView.findViewById(R.id.line_right);
        mGameFilterBlock = (FlowLayout)mView.findViewById(R.id.game_filter_block);
        mStatusFilterBlock = (LinearLayout)mView.findViewById(R.id.status_filter_block);
        mContainer = (LinearLayout)mView.findViewById(R.id.filter_dialog_container);
        // Taps that reach the outer container rather than an item dismiss the popup.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Builds one chip per game in list order, with index 0 selected initially. A null or empty
     * list does nothing and leaves the block empty, so updateFilterView tries again on the next
     * show.
     */
    private void initGameData() {
        if(mGameData == null || mGameData.size() == 0) {
            return;
        }
        int margin_right = mContext.getResources().getDimensionPixelSize(R.dimen.game_filter_margin_right);
        int margin_bottom = mContext.getResources().getDimensionPixelSize(R.dimen.game_filter_margin_bottom);
        int textSize = mContext.getResources().getDimensionPixelSize(R.dimen.game_filter_text_size);
        mGameFilterBlock.removeAllViews();
        for(int i = 0; i < mGameData.size(); i++) {
            final TextView tv = new TextView(mContext);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, margin_right, margin_bottom);
            tv.setTextColor(mContext.getResources().getColorStateList(R.color.match_filter_text_selector));
            tv.setBackgroundResource(R.drawable.match_filter_shape);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setText(mGameData.get(i).name);
            if(i == 0) {
                tv.setSelected(true);
            }
            final int index = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears the chosen index before the selection changes, and the
                    // popup is hidden only when a listener is set. Either way, this chip then
                    // becomes the only selected one.
                    if(mListener != null) {
                        mListener.choose(FILTER_TYPE_GAME, index);
                        hide();
                    }
                    updateSelected(FILTER_TYPE_GAME);
                    tv.setSelected(true);
                }
            });
            mGameFilterBlock.addView(tv);
        }
    }

    /**
     * Builds one horizontal row per status, each wrapping a label whose right drawable is a tick
     * drawn only in the selected state, and adds a thin separator between rows. Three statuses,
     * for example, produce five children: row, line, row, line, row.
     */
    private void initStatusData() {
        if(mStatusData == null || mStatusData.size() == 0) {
            return;
        }
        int textSize = mContext.getResources().getDimensionPixelSize(R.dimen.game_filter_text_size);
        float dp = mContext.getResources().getDisplayMetrics().density;
        mStatusFilterBlock.removeAllViews();
        for(int i = 0; i < mStatusData.size(); i++) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.CENTER_VERTICAL;
            layout.setLayoutParams(ll);
            final TextView tv = new TextView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Margins are converted from dp to pixels; at a density of 2.0, h is 30 and v is 25.
            int h = (int)(15 * dp);
            int v = (int)(12.5 * dp);
            lp.setMargins(h, v, h, v);
            tv.setTextColor(mContext.getResources().getColorStateList(R.color.match_filter_text_selector));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setText(mStatusData.get(i));

            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_selected}, mContext.getResources().getDrawable(R.drawable.tick));
            drawable.addState(new int[]{-android.R.attr.state_selected}, null);
            // The tick is sized h by v pixels, matching the label's horizontal and vertical
            // margins. Bounds must be set here because setCompoundDrawables uses each drawable's
            // existing bounds.
            drawable.setBounds(0, 0, h, v);
            tv.setCompoundDrawables(null, null, drawable, null);

            if(i == 0) {
                tv.setSelected(true);
            }

            layout.addView(tv, lp);

            final int index = i;
            // The whole row takes the click, not just the label. Like the game chips, it reports
            // the index and hides the popup when a listener is set, then marks only this label
            // selected.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) {
                        mListener.choose(FILTER_TYPE_STATUS, index);
                        hide();
                    }
                    updateSelected(FILTER_TYPE_STATUS);
                    tv.setSelected(true);
                }
            });
            mStatusFilterBlock.addView(layout);
            // No separator follows the last row.
            if(i != mStatusData.size() - 1) {
                View lineView = new View(mContext);
                LinearLayout.LayoutParams llLine = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int)(0.5 * dp));
                llLine.leftMargin = (int)(15 * dp);
                lineView.setBackgroundColor(mContext.getResources().getColor(R.color.line_color));
                mStatusFilterBlock.addView(lineView, llLine);
            }
        }
    }

    /**
     * Clears the selection for every item of one panel. Game chips are direct children, but the
     * status block also holds separator views, so only LinearLayout children are entered and their
     * first child, the label, is cleared.
     */
    public void updateSelected(int filterType) {
        if(filterType == FILTER_TYPE_GAME) {
            int count = mGameFilterBlock.getChildCount();
            for(int i = 0; i < count; i++) {
                View v = mGameFilterBlock.getChildAt(i);
                v.setSelected(false);
            }
        } else {
            int count = mStatusFilterBlock.getChildCount();
            for(int i = 0; i < count; i++) {
                View v = mStatusFilterBlock.getChildAt(i);
                if(v instanceof LinearLayout) {
                    View label = ((LinearLayout) v).getChildAt(0);
                    if(label != null) {
                        label.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Takes effect on the next show call, not on a popup already open.
     */
    public void setDialogType(int type) {
        mCurrentDialog = type;
    }

    /**
     * The list is stored by reference and read only when the panel is built. Once the block has
     * children, a newly set list is not rendered.
     */
    public void setGameData(ArrayList<GetGameEvent.Game> data) {
        mGameData = data;
    }

    public void setStatusData(ArrayList<String> data) {
        mStatusData = data;
    }

    /**
     * Each panel is built on its first show and then reused, so selection state survives between
     * shows. The line block's two halves act as a tab marker: the game panel hides the left line
     * and shows the right one, and the status panel does the reverse.
     */
    private void updateFilterView(int filterType) {
        if(mGameFilterBlock.getChildCount() == 0) {
            initGameData();
        }
        if(mStatusFilterBlock.getChildCount() == 0) {
            initStatusData();
        }

        if(filterType == FILTER_TYPE_GAME) {
            mLineBlock.setVisibility(View.VISIBLE);
            mLeftLine.setVisibility(View.INVISIBLE);
            mRightLine.setVisibility(View.VISIBLE);
            mGameFilterBlock.setVisibility(View.VISIBLE);
            mStatusFilterBlock.setVisibility(View.GONE);
        } else if(filterType == FILTER_TYPE_STATUS) {
            mLineBlock.setVisibility(View.VISIBLE);
            mLeftLine.setVisibility(View.VISIBLE);
            mRightLine.setVisibility(View.INVISIBLE);
            mGameFilterBlock.setVisibility(View.GONE);
            mStatusFilterBlock.setVisibility(View.VISIBLE);
        }
    }

    public FilterDialog setListener(OnDialogListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Each call refreshes the panel for mCurrentDialog, then sets the content, focus, a
     * transparent background and the dialog animation before placing the popup below parent.
     */
    public void show(View parent) {
        updateFilterView(mCurrentDialog);
        win.setContentView(mView);
        win.setFocusable(true);
        win.setOutsideTouchable(false);
        ColorDrawable dw = new ColorDrawable(mContext.getResources().getColor(R.color.transparent_bg));
        win.setBackgroundDrawable(dw);
        win.setAnimationStyle(android.R.style.Animation_Dialog);
        win.update();
        win.showAsDropDown(parent);
    }

    /**
     * Dismissing runs the dismiss listener set in the constructor, which calls the listener's
     * close.
     */
    public void hide() {
        win.dismiss();
    }

    /**
     * choose receives FILTER_TYPE_GAME or FILTER_TYPE_STATUS and the item's index in the matching
     * data list. close follows every dismissal, including the one after choose.
     */
    public interface OnDialogListener{
        public void choose(int dialogType, int index);
        public void close();
    }

}
