/*
 * Base list fragment that switches between a state view (loading, error, empty) and a
 * pull-to-refresh RecyclerView. Subclasses supply the adapter and loadData(), and every load must
 * end in a call to onDataLoaded() with its result. In refresh mode, pulling down reloads page 1,
 * and an idle scroll that reaches the footer requests currentPage. The hasMore and loadingMore
 * flags gate those requests. The fragment is registered on the default EventBus from onViewCreated
 * to onDestroyView, so subclasses can receive load results as event methods.
 */
package com.duowan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.duowan.dwegame.R;
import com.duowan.view.LoadDataStateView;
import com.duowan.view.RefreshHeaderView;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

/**
 * 基础列表Fragment
 */
public abstract class BaseRecyclerViewFragment extends Fragment {

    /**
     * In refresh mode, pull-to-refresh and scroll load-more are wired up. In static mode neither
     * is wired, and setFooterLoading() disables the footer.
     */
    public static int MODE_STATIC = 0;
    public static int MODE_REFRESH = 1;

    /**
     * Read once in onCreateView, so overriding it after the view exists has no effect.
     */
    public int getMode() {
        return MODE_REFRESH;
    }

    private RefreshHeaderView refreshHeaderView;
    private PtrFrameLayout ptrFrameLayout;
    private RecyclerView recyclerView;
    private LoadDataStateView loadDataStateView;
    public LinearLayout headerLayout;
    public LinearLayout footerLayout;

    public FrameLayout overlayLayout;
    public LoadMoreAdapter adapter;
    public RecyclerView.LayoutManager layoutManager;

    private int mode = MODE_REFRESH;
    /**
     * The page number passed to the next load. It is replaced by nextPage on each successful load.
     */
    private int currentPage;
    private boolean hasMore;
    /**
     * Set while a load-more request is pending, so further scroll-stops do not send duplicate
     * requests.
     */
    private boolean loadingMore;
    private int loadingAnimResId = R.drawable.loading_view_anim;
    private int refreshAnimResId = R.drawable.loading_view_anim;

    public void initHeaderView() {
    }

    public void initFooterView() {
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    }

    public void onUIPositionChanged(int position) {
    }

    /**
     * Must run after both the state view and the refresh header exist, which is why it is called
     * only after both are created.
     */
    private void applyAnimations() {
        loadDataStateView.setAnimationResId(loadingAnimResId);
        refreshHeaderView.setAnimationResId(refreshAnimResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        headerLayout = (LinearLayout) view.findViewById(R.id.ll_header_view);
        footerLayout = (LinearLayout) view.findViewById(R.id.ll_footer_view);
        overlayLayout = (FrameLayout) view.findViewById(R.id.overlay_view);
        // The hooks run after the header, footer and overlay containers are found and before the
        // list is built, so subclasses can fill those containers here.
        initHeaderView();
        initFooterView();
        mode = getMode();
        loadDataStateView = (LoadDataStateView) view.findViewById(R.id.load_data_state_view);
        refreshHeaderView = new RefreshHeaderView(getActivity());
        applyAnimations();
        // A retry asks again for currentPage, skipping the cache.
        loadDataStateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {

            @Override
            public void retryLoadData() {
                loadData(currentPage, false);
            }

        });
        loadDataStateView.updateView(LoadDataStateView.STATE_LOADING);
        ptrFrameLayout = (PtrFrameLayout) view.findViewById(R.id.ptr_frame_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Any layout manager can be returned, but scroll load-more only checks a
        // LinearLayoutManager, so other managers never trigger it.
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        if (mode == MODE_REFRESH) {
            refreshHeaderView.setOnPtrUIPositionChangeListener(new RefreshHeaderView.OnPtrUIPositionChangeListener() {

                @Override
                public void onUIPositionChange(int position) {
                    BaseRecyclerViewFragment.this.onUIPositionChanged(position);
                }

            });
            // The header stays visible until onDataLoaded() calls refreshComplete().
            ptrFrameLayout.setKeepHeaderWhenRefresh(true);
            ptrFrameLayout.setHeaderView(refreshHeaderView);
            ptrFrameLayout.addPtrUIHandler(refreshHeaderView);
            ptrFrameLayout.setPtrHandler(new PtrHandler() {

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // A pull restarts paging at page 1 without the cache, so onDataLoaded() will
                    // replace the items rather than append.
                    currentPage = 1;
                    loadData(currentPage, false);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }

            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Load-more needs all of these: scrolling has stopped, content is showing, no
                    // refresh is running, the last response said more pages exist, and no
                    // load-more is already pending.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && loadDataStateView.isLoaded()
                            && !ptrFrameLayout.isRefreshing() && hasMore && !loadingMore) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            int lastVisibleItemPos =
                                    ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                            // The footer sits just past the data. For example, with 20 items at
                            // positions 0 to 19, this fires only once position 20 is visible.
                            if (lastVisibleItemPos >= adapter.getDataCount()) {
                                setFooterLoading(true);
                                loadingMore = true;
                                loadData(currentPage, false);
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    BaseRecyclerViewFragment.this.onScrolled(recyclerView, dx, dy);
                }

            });
        }
        // The adapter is created last, after the mode-specific wiring.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        // Paging state is reset before the first request. The first load may use the cache, unlike
        // refreshes and retries.
        loadingMore = false;
        hasMore = false;
        currentPage = 1;
        applyLoadState(LoadDataStateView.STATE_LOADING);
        loadData(currentPage, true);
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public abstract LoadMoreAdapter createAdapter();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * On success, page 1 or below replaces the items and a later page adds to them. currentPage
     * and hasMore change only on success. On failure the items are untouched: an initial load
     * shows the error state, otherwise only the pending refresh or load-more is ended.
     */
    public void onDataLoaded(boolean success, ArrayList data, boolean hasMore, int page, int nextPage) {
        if (success) {
            // Set first: the footer note below ("no more data" or none) follows this page's hasMore.
            this.hasMore = hasMore;
            // Defaults to loaded so an empty later page still shows the list.
            int state = LoadDataStateView.STATE_LOADED;
            // Page 1 or below ends any pull-to-refresh and resets the list to the top.
            if (page <= 1) {
                ptrFrameLayout.refreshComplete();
                if (data != null && !data.isEmpty()) {
                    adapter.setItems(data);
                    layoutManager.scrollToPosition(0);
                    state = LoadDataStateView.STATE_LOADED;
                    setFooterLoading(false);
                } else {
                    // An empty first page clears the adapter and shows the empty state.
                    state = LoadDataStateView.STATE_DATA_EMPTY;
                    adapter.setItems((ArrayList) null);
                }
            } else {
                if (data != null && !data.isEmpty()) {
                    // If nextPage differs from currentPage, the page was a normal next page and is
                    // appended. For example, with currentPage 2 and nextPage 3 the items are
                    // appended. If they are equal, the items are inserted at getDataOffset()
                    // instead.
                    if (currentPage != nextPage)
                        adapter.appendItems(data);
                    else
                        adapter.prependItems(getDataOffset(), data);
                    state = LoadDataStateView.STATE_LOADED;
                }
                setFooterLoading(false);
            }
            // Advanced only after the items are applied, so a retry or load-more after a failure
            // asks for the same page again.
            currentPage = nextPage;
            loadingMore = false;
            applyLoadState(state);
        } else if (loadDataStateView.isLoading()) {
            applyLoadState(LoadDataStateView.STATE_ERROR);
        } else if (loadDataStateView.isLoaded()) {
            if (ptrFrameLayout.isRefreshing())
                ptrFrameLayout.refreshComplete();
            else if (loadingMore) {
                loadingMore = false;
                setFooterLoading(false);
            }
        }
    }

    // loading and error hide the list, loaded and empty show it
    private void applyLoadState(int state) {
        switch (state) {
            case LoadDataStateView.STATE_LOADING:
                ptrFrameLayout.setVisibility(View.GONE);
                break;
            case LoadDataStateView.STATE_LOADED:
                ptrFrameLayout.setVisibility(View.VISIBLE);
                break;
            case LoadDataStateView.STATE_DATA_EMPTY:
                ptrFrameLayout.setVisibility(View.VISIBLE);
                break;
            case LoadDataStateView.STATE_ERROR:
                ptrFrameLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Visibility is set first. The state view then shows the matching loading, error, empty or
        // no overlay.
        loadDataStateView.updateView(state);
    }

    public void setState(int state) {
        applyLoadState(state);
    }

    public abstract void loadData(int page, boolean useCache);

    /**
     * In static mode the footer is only disabled. The null check covers calls made before
     * createAdapter() has run.
     */
    public void setFooterLoading(boolean loading) {
        if (mode == MODE_STATIC) {
            if (adapter != null)
                adapter.disableFooter();
            return;
        }
        if (loading)
            adapter.setFooter(true, getString(R.string.loading_more));
        else
            adapter.setFooter(false, (hasMore ? null : getString(R.string.no_more_data)));
    }

    /**
     * The position where onDataLoaded() inserts items when nextPage equals currentPage. Subclasses
     * can override it.
     */
    public int getDataOffset() {
        return 0;
    }

}
