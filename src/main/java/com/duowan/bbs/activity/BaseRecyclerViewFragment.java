/*
 * Generic list screen: a subclass supplies the adapter and loadData, and reports each load back
 * through onLoadResult. That method updates the items, the paging cursor and a state value that
 * updateViews maps to the loading (1), list (2), empty (3) and error (4) views. Loads start when
 * the view is created, on pull-to-refresh, on the retry button, when the list comes to rest at its
 * end and after a successful login. The loadMode passed with each result picks the paging scheme:
 * 1 counts pages, 2 uses the item count as an offset, and 3 prepends older chat records keyed by
 * msgid and loads more from the top. The fragment is registered with the default EventBus from
 * view creation until the view is destroyed so that it receives login events.
 */
package com.duowan.bbs.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.comm.GetChatVar;
import com.duowan.bbs.util.DisplayUtil;
import com.duowan.login.LoginEvent;
import com.duowan.login.LoginIntents;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class BaseRecyclerViewFragment<T> extends BaseFragment{
    private SwipeRefreshLayout refreshLayout;
    private View loadView;
    private View loadingView;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    private View emptyView;
    private View errorView;
    private Button retryButton;
    private RecyclerView recyclerView;
    /**
     * Current data; replaced by a first-page result, grown by later ones and set to null by a
     * login event.
     */
    private ArrayList<T> items;
    private int state;
    private boolean hasMore;
    /**
     * Guards the scroll listener so that only one load-more runs at a time; cleared when a result
     * arrives.
     */
    private boolean loadingMore;
    /**
     * Cursor for the next load: a page number in mode 1, an item offset in mode 2, a msgid in mode
     * 3; 0 means start over.
     */
    private int page;
    private RecyclerView.LayoutManager layoutManager;
    public LinearLayout headerView;
    public LinearLayout footerView;
    public BaseListAdapter adapter;
    /**
     * Mode of the last result, stored by onLoadResult; decides whether the scroll listener watches
     * the top or the bottom of the list.
     */
    private int loadMode ;

    public ArrayList<T> getItems() {
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_recyclerview, container, false);
        headerView = (LinearLayout) rootView.findViewById(R.id.ll_header);
        footerView = (LinearLayout) rootView.findViewById(R.id.ll_footer);
        initHeader();
        initFooter();
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 0 and skips the cache.
                page = 0;
                loadData(page, false);
            }
        });

        loadView = rootView.findViewById(R.id.load_view);
        loadingView = rootView.findViewById(R.id.ll_loading_view);
        loadingImage = (ImageView) rootView.findViewById(R.id.iv_loading);
        emptyView = rootView.findViewById(R.id.ll_empty_view);
        errorView = rootView.findViewById(R.id.ll_error_view);
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the loading view and requests the same cursor again, from cache.
                state = 1;
                updateViews();
                loadData(page, true);
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load-more starts only after scrolling stops, while the list is shown, more data
                // is expected and no load is in flight; a layout manager that is not linear never
                // triggers it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && state == 2 && hasMore && !loadingMore && layoutManager instanceof LinearLayoutManager) {
                    if (loadMode == 3) {
                        // 检查是否已经滑到列表顶端
                        if (((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() <= adapter.getHeaderCount()) {
                            // Marking the load as in flight before calling loadData keeps later
                            // idle events from starting a second request.
                            loadingMore = true;
                            adapter.setHeaderFooter(true, getString(R.string.loading_more));
                            loadData(page, false);
                        }
                    } else {
                        // 检查是否已经滑到列表底端
                        if (((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() >= adapter.getDataCount()) {
                            loadingMore = true;
                            // The loading footer stays until onLoadResult clears it.
                            adapter.setFooter(true, getString(R.string.loading_more));
                            loadData(page, false);
                        }
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Overridable, but load-more in the scroll listener works only with a LinearLayoutManager or a
     * subclass of it.
     */
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public void initHeader() {
    }

    public void initFooter() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        // Each new view starts fresh, with the loading view on, paging reset and the first page
        // requested from cache.
        state = 1;
        loadingMore = false;
        hasMore = false;
        page = 0;
        updateViews();
        loadData(page, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated, so a recreated view can register again.
        EventBus.getDefault().unregister(this);
    }

    public abstract BaseListAdapter createAdapter();

    /**
     * Items per page for mode 1 and for the offset check in mode 2; in mode 1 a size of 0 means
     * there is more as long as the last load returned anything.
     */
    public int getPageSize() {
        return 30;
    }

    public void setRefreshEnabled(boolean enable) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enable);
        }
    }

    public void setState(int state) {
        this.state = state;
        updateViews();
    }

    /**
     * Implementations report back through onLoadResult with the same kind of cursor that this
     * fragment keeps in page.
     */
    public abstract void loadData(int page, boolean fromCache);

    /**
     * If login is required, the loading state turns into the error state, a load-more footer is
     * dropped and the login screen opens with request code 1. A plain failure makes the same view
     * changes without the login step. On success the page argument becomes the cursor; page 0 or 1
     * replaces the list and scrolls to the top, and a higher page inserts newItems and notifies
     * only that range.
     */
    public void onLoadResult(boolean success, boolean loginRequired, int page, ArrayList<T> newItems, int loadMode) {
        this.loadMode = loadMode;
        if (loginRequired) {
            if (state == 1) {
                state = 4;
                updateViews();
            } else if (state == 2) {
                loadingMore = false;
                this.adapter.setFooter(false, null);
            }
            refreshLayout.setRefreshing(false);
            startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
        } else if (!success) {
            refreshLayout.setRefreshing(false);
            if (state == 1) {
                state = 4;
                updateViews();
            } else if (state == 2) {
                loadingMore = false;
                this.adapter.setFooter(false, null);
                updateViews();
            }
        } else {
            this.page = page;
            loadingMore = false;
            if (this.page <= 1) {
                refreshLayout.setRefreshing(false);
                // A null newItems on a first page keeps the previous list instead of clearing it.
                if (newItems != null) {
                    items = newItems;
                }
                this.adapter.setItems(items);
                layoutManager.scrollToPosition(0);
                this.adapter.setFooter(false, null);
                // Header rows count as content, so a list with headers but no data still shows
                // state 2.
                if (adapter.getDataCount() + adapter.getHeaderCount() == 0) {
                    state = 3;
                } else {
                    state = 2;
                }
            } else {
                if (newItems != null) {
                    int offset;
                    // Example with one header and 20 items: in mode 3, 10 older items go to list
                    // indexes 0-9, which are adapter positions 1-10; in other modes they go after
                    // the 20, at adapter positions 21-30.
                    if (loadMode == 3) {
                        // 追加在某个时间点以前的记录
                        offset = this.adapter.getHeaderCount();
                        items.addAll(0, newItems);
                    } else {
                        offset = this.adapter.getHeaderCount() + items.size();
                        items.addAll(newItems);
                    }
                    this.adapter.notifyItemRangeInserted(offset, newItems.size());
                }
                this.adapter.setFooter(false, null);
                state = 2;
            }
            updatePaging(loadMode, newItems);
            updateViews();
        }

    }

    /**
     * Advances the cursor after a successful result; onLoadResult has already stored the result's
     * page argument in page.
     */
    public void updatePaging(int loadMode,ArrayList<T> newItems) {
        if (loadMode == 1) {
            // Example with page size 30: a refresh result has page 0, which is bumped to 1; 30
            // items give hasMore (30 >= 1*30), and the next request is page 2. A result of 25 more
            // items gives 55 < 2*30, so paging stops.
            if (page < 1) {
                page++;
            }
            if (getPageSize() == 0) {
                hasMore = newItems != null && newItems.size() > 0;
            } else {
                hasMore = items != null && items.size() >= page * getPageSize();
            }
            page++;
        } else if (loadMode == 2) {
            if (items == null) {
                hasMore = false;
                page = 0;
            } else {
                // Here page is the offset just loaded. Example with page size 30: offset 0 and 30
                // items give 30 >= 0+30, so there is more and the next offset is 30; offset 30 and
                // 55 items give 55 < 60, so paging stops.
                hasMore = items.size() >= page + getPageSize();
                page = items.size();
            }
        } else if (loadMode == 3) {
            int previousPage = page;
            if (items == null || items.size() == 0) {
                page = 0;
                hasMore = false;
            } else {
                // Mode 3 requires T to be GetChatVar.ChatItem; the msgid of the first item, where
                // older records are prepended, becomes the cursor for the next batch.
                page = ((GetChatVar.ChatItem) items.get(0)).msgid;
                // More is expected only while fewer items than getMinItemCount are loaded, so with
                // the default of 0 hasMore stays false.
                hasMore = items.size() < getMinItemCount();
            }
            // A 35dp bottom padding with clipping turned off keeps a gap below the last item while
            // items still draw into the padded area.
            recyclerView.setPadding(0, 0, 0, DisplayUtil.dpToPx(getActivity(), 35.0F));
            recyclerView.setClipToPadding(false);
            this.adapter.setHasMore(hasMore);

            // Only the first load in mode 3, when the cursor was 0, jumps to the newest item;
            // later batches do not scroll.
            if (previousPage == 0) {
                scrollToLastLoaded();
            }
        }
    }

    public void scrollToLastLoaded() {
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
    }

    public int getMinItemCount() {
        return 0;
    }

    /**
     * Replaces what the adapter shows with the given list without touching the items field or the
     * paging cursor.
     */
    public void onLoadSuccess(ArrayList<T> items) {
        loadingMore = true;
        this.adapter.setItems(items);
        layoutManager.scrollToPosition(0);
        this.adapter.setFooter(false, null);
        if (adapter.getDataCount() + adapter.getHeaderCount() == 0) {
            state = 3;
        } else {
            state = 2;
        }
        updateViews();
    }

    /**
     * Binds the current items to the adapter again after changes made outside a load, clears the
     * load-more guard and picks the empty or list state.
     */
    public void refreshItems() {
        loadingMore = false;
        this.adapter.setItems(items);
        layoutManager.scrollToPosition(0);
        this.adapter.setFooter(false, null);
        if (adapter.getDataCount() + adapter.getHeaderCount() == 0) {
            state = 3;
        } else {
            state = 2;
        }
        updateViews();
    }

    /**
     * Creates the list on first use and gives it to the adapter before adding, then shows the list
     * state and scrolls to the end.
     */
    public void addItem(T item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
            this.adapter.setItems(items);
        }
        this.items.add(item);
        this.adapter.notifyItemInserted(items.size());
        state = 2;
        updateViews();
        scrollToLastLoaded();
    }

    public void removeItem(int position) {
        // Positions are adapter positions; header rows (below getHeaderCount) cannot be removed,
        // and such a call leaves the state unchanged.
        if (position >= adapter.getHeaderCount()) {
            items.remove(position - adapter.getHeaderCount());
            adapter.notifyItemRemoved(position);
            adapter.notifyDataSetChanged();
        } else {
            return;
        }
        state = adapter.getDataCount() + adapter.getHeaderCount() == 0 ? 3 : 2;
        updateViews();
    }

    public void replaceItem(int position, T item) {
        // Uses the same header offset as removeItem; header positions are ignored.
        if (position >= adapter.getHeaderCount()) {
            items.set(position - adapter.getHeaderCount(), item);
            adapter.notifyItemChanged(position);
        }
    }

    private void showLoadingAnim(){
        loadingImage.setImageResource(R.drawable.loading_view_anim);
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();
    }

    private void stopLoadingAnim(){
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.stop();
    }

    /**
     * State 2 only hides the load overlay and shows the list, leaving the loading, empty and error
     * views inside the overlay as they were.
     */
    private void updateViews() {
        switch (state) {
            case 1:
                refreshLayout.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                showLoadingAnim();
                break;
            case 2:
                loadView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                stopLoadingAnim();
                break;
            case 3:
                refreshLayout.setVisibility(View.VISIBLE);
                loadView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                stopLoadingAnim();
                break;
            case 4:
                refreshLayout.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                stopLoadingAnim();
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each LoginEvent posted while the fragment is
     * registered.
     */
    public void onEventMainThread(LoginEvent event) {
        // Any login result drops the current items. Only a successful login reloads, from the
        // first page.
        items = null;
        updateViews();
        if (event.status.isLoggedIn()) {
            page = 0;
            loadData(page, true);
        }
    }

}
