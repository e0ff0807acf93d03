/*
 * Shows one of three panels (loading, empty or error), or hides itself entirely, according to the
 * last state passed to updateView. The panels come from an inflated layout and are looked up by
 * init, which must run before updateView is called. Tapping the error panel switches back to
 * loading and asks the OnRetryListener to load again. A frame animation set through
 * setAnimationResId is started on entering the loading state and stopped on leaving it.
 */
package com.duowan.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.duowan.dwegame.R;

/**
 * description：
 *
 * 数据有四种状态，loading（加载中），loaded（加载完成），data_empty（加载完成，数据为空），error（加载出错）
 *
 * 现在布局显示的内容有：loading图片，loading进度，数据空，加载出错。
 *
 * loading：显示loading图标和loading加载
 *
 * loaded：不显示
 *
 * data_empty：显示数据空，不显示loading图标和加载
 *
 * error：显示加载出错，不显示loading图标和加载
 */
public class LoadDataStateView extends FrameLayout implements View.OnClickListener {

    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_DATA_EMPTY = 3;
    public static final int STATE_ERROR = 4;

    /**
     * Starts at 0, which matches none of the STATE_ constants, so isLoading, isLoaded and isError
     * all return false until updateView is first called.
     */
    private int loadDataState;

    /**
     * loading布局
     */
    private View loadingView;

    /**
     * loading图标
     */
    private ImageView loadingImageView;

    /**
     * 数据空
     */

    private View emptyView;
    /**
     * 加载出错
     */

    private View errorView;

    /**
     * Reassigned from the image view each time the animation is started or stopped.
     */
    private AnimationDrawable animationDrawable;

    /**
     * 0 means no animation, and the start and stop methods then do nothing.
     */
    private int animationResId;

    private OnRetryListener onRetryListener;

    public void setOnRetryListener(OnRetryListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    public boolean isLoading() {
        return loadDataState == STATE_LOADING;
    }

    public boolean isLoaded() {
        return loadDataState == STATE_LOADED;
    }

    public boolean isError() {
        return loadDataState == STATE_ERROR;
    }

    public int getLoadDataState() {
        return loadDataState;
    }

    public LoadDataStateView(Context context) {
        this(context, null);
        // Built in code, so no onFinishInflate follows.
        init();
    }

    public LoadDataStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout's children attach directly to this view. The child fields are set in
        // onFinishInflate (or by the one-argument constructor), and updateView depends on them.
        LayoutInflater.from(getContext()).inflate(R.layout.load_data_state_view, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_error_view:
                // The state becomes loading before the listener runs, so the listener sees
                // STATE_LOADING and can report its result later through updateView.
                updateView(STATE_LOADING);
                if (onRetryListener != null) {
                    onRetryListener.retryLoadData();
                }
                break;
        }
    }

    private void init() {
        loadingView = findViewById(R.id.ll_loading_view);
        loadingImageView = (ImageView) findViewById(R.id.iv_loading);
        emptyView = findViewById(R.id.ll_empty_view);
        errorView = findViewById(R.id.ll_error_view);

        // Clicks on the error panel come back to onClick, which matches on that panel's id.
        findViewById(R.id.ll_error_view).setOnClickListener(this);
    }

    /**
     * loading动态图的动画
     * @param animationResId
     */
    public void setAnimationResId(int animationResId) {
        this.animationResId = animationResId;
    }

    /**
     * 开始loading动画
     */
    private void startLoadingAnimation(){
        if (animationResId != 0) {
            // The resource is set again on each start, and it must be an animation-list for the
            // cast to AnimationDrawable to hold.
            loadingImageView.setImageResource(animationResId);
            animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
            animationDrawable.start();
        }
    }

    /**
     * 停止loading动画
     */
    private void stopLoadingAnimation(){
        if (animationResId != 0){
            // The drawable is read back from the image view rather than from the field; the null
            // check covers an image view that has no drawable.
            animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
        }
    }


    public void updateView(int loadDataState) {
        this.loadDataState = loadDataState;
        // The value is stored even if it is none of the four constants, but such a value changes
        // no visibility.
        switch (loadDataState) {
            case STATE_LOADING:
                setVisibility(VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                startLoadingAnimation();
                break;
            case STATE_LOADED:
                // Only this view is hidden; the panels keep their last visibility until another
                // state is set.
                setVisibility(View.GONE);
                stopLoadingAnimation();
                break;
            case STATE_DATA_EMPTY:
                setVisibility(VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                stopLoadingAnimation();
                break;
            case STATE_ERROR:
                setVisibility(VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                stopLoadingAnimation();
                break;
        }
    }


    public interface OnRetryListener{
        void retryLoadData();
    }




}
