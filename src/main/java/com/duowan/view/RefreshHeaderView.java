/*
 * Header view for the cube PtrFrameLayout pull-to-refresh library: it changes its title through
 * the pull, release, loading and finished texts and plays a frame animation while a refresh is
 * under way. The frame drives it through the PtrUIHandler callbacks. The animation runs only after
 * setAnimationResId has given a nonzero resource; it starts in onUIRefreshPrepare and stops on
 * completion or reset. Every position change goes first to the optional listener, before the
 * threshold text logic.
 */
package com.duowan.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.dwegame.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class RefreshHeaderView extends LinearLayout implements PtrUIHandler {

    private TextView mRefreshTitleView;
    private ImageView mRefreshingView;
    private AnimationDrawable animationDrawable;
    private OnPtrUIPositionChangeListener mListener;
    /**
     * 0, the default, turns the animation off; a nonzero id must name an animation-list drawable,
     * or the cast in startLoadingAnimation throws.
     */
    private int animationResId;

    public interface  OnPtrUIPositionChangeListener {
        public void onUIPositionChange(int currentPos);
    }

    public void setOnPtrUIPositionChangeListener(OnPtrUIPositionChangeListener listener) {
        this.mListener = listener;
    }

    public RefreshHeaderView(Context context) {
        this(context,null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(getContext()).inflate(R.layout.ptr_header_view, this, true);
        initView();
    }

    private void initView() {
        mRefreshingView = (ImageView) findViewById(R.id.iv_refreshing);
        mRefreshTitleView = (TextView) findViewById(R.id.tv_refresh_title);
    }

    public void setAnimationResId(int id) {
        this.animationResId = id;
    }

    /**
     * Setting the image resource again on each start loads a fresh drawable, which is then kept in
     * the field and started.
     */
    private void startLoadingAnimation() {
        if (animationResId != 0) {
            mRefreshingView.setImageResource(animationResId);
            animationDrawable = (AnimationDrawable) mRefreshingView.getDrawable();
            animationDrawable.start();
        }
    }

    /**
     * Reads the drawable back from the image view instead of trusting the field, and the null
     * check covers a view with no drawable yet.
     */
    private void stopLoadingAnimation() {
        if (animationResId != 0) {
            animationDrawable = (AnimationDrawable) mRefreshingView.getDrawable();
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        stopLoadingAnimation();
    }

    /**
     * Runs when a pull starts, so the animation plays through the whole pull and refresh, not only
     * while loading.
     */
    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        mRefreshTitleView.setText(R.string.load_pull_title);
        startLoadingAnimation();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mRefreshTitleView.setText(com.duowan.bbs.R.string.loading_title);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mRefreshTitleView.setText(R.string.load_finish_title);
        stopLoadingAnimation();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        if (mListener != null) {
            mListener.onUIPositionChange(currentPos);
        }
        // The text changes only when the offset is crossed, not on every move. For example, with
        // an offset of 100, moving from 95 to 105 gives the release text, and moving from 100 to
        // 98 brings back the pull text. Both need the finger still down, the prepare status, and a
        // frame that is not in pull-to-refresh mode.
        if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            // 超过阀值时
            // 首先要判断用户是在主动滑动中，否则会触发刷新
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE && !frame.isPullToRefresh()) {
                mRefreshTitleView.setText(R.string.load_release_title);
            }
        } else if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            // 回到阀值以下时
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE && !frame.isPullToRefresh()) {
                mRefreshTitleView.setText(R.string.load_pull_title);
            }
        }
    }
}
