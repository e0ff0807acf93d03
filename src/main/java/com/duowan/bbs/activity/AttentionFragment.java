/*
 * Drives one forum's screen through events. Each load goes through ForumApi, and its result comes
 * back as an EventBus event handled on the main thread, which is why the fragment registers in
 * onViewCreated and unregisters in onDestroyView. The tabs and popups set typeId, digest, hot and
 * newthread, and selectTab then clears the lists and reloads page 1. Every result is matched
 * against the current fid, tab and filters, so a stale answer is dropped. The all tab pages on
 * scroll through page, hasMore and loadingMore. Sign-in, follow and the switcher keep flags that
 * tie each result to the click that asked for it.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.ThreadListAdapter;
import com.duowan.bbs.adapter.TopHotAdapter;
import com.duowan.bbs.comm.ForumDisplayVar;
import com.duowan.bbs.comm.GetAttentionListVar;
import com.duowan.bbs.comm.GetPostVar;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.event.AttentionListEvent;
import com.duowan.bbs.event.FollowEvent;
import com.duowan.bbs.event.ForumDisplayEvent;
import com.duowan.bbs.event.ForumNewsEvent;
import com.duowan.bbs.event.ForumVideosEvent;
import com.duowan.bbs.event.SignEvent;
import com.duowan.bbs.event.UnfollowEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.AttentionFilterView;
import com.duowan.bbs.widget.AttentionSwipeRefreshLayout;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginEvent;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;
import com.duowan.view.LoadDataStateView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * One forum's home: the forum tab of the main screen and AttentionActivity. Its threads sit under
 * the filter tabs (all, 24 hours, video, news, thread types, more filters), with pull to refresh
 * and paging; the header switches forum, opens the square, searches, signs in, follows the forum
 * and composes a thread. The forum id is the argument "com.duowan.bbs.FID".
 */
public class AttentionFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_FID = "com.duowan.bbs.FID";

    /**
     * The forum shown. It is read from the arguments in onCreateView and changed only by
     * switchForum, and every event handler compares its request's fid with it.
     */
    private int fid;
    private ViewGroup headerLayout;
    private TextView titleView;
    private TextView squareView;
    private TextView signView;
    private TextView followView;
    private View listPage;
    private View squareContainer;
    private AttentionFilterView filterView;
    private AttentionSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadDataStateView loadDataStateView;

    /**
     * Handed to threadAdapter at creation. Being final, it is only cleared and refilled in place,
     * never reassigned.
     */
    private final ArrayList<ForumDisplayVar.ForumThread> threads = new ArrayList<>();
    /**
     * The 24 hours tab's rows, handed to topHotAdapter and likewise only cleared and refilled.
     */
    private final ArrayList<ForumDisplayVar.ForumTopHotThreadItem> hotThreads = new ArrayList<>();
    private ThreadListAdapter threadAdapter;
    private TopHotAdapter topHotAdapter;

    /**
     * The screen starts on the all tab, and onViewCreated pushes this value to the filter view
     * before the first load.
     */
    private int tab = AttentionFilterView.TAB_TYPE_ALL;
    // filters of the all tab
    private int typeId;
    private boolean digest;
    private boolean hot;
    private boolean newthread;
    // paging of the all tab: the last page shown
    private int page;
    /**
     * True when the last page received was full. That is the only sign that another page exists.
     */
    private boolean hasMore;
    // page 1 comes from the cache and then again from the network; once a later page is shown, a
    // page 1 that arrives late is not laid over it
    private boolean firstPageAwaited;
    /**
     * Set while a page after the first is in flight. It blocks repeat requests from the scroll
     * callbacks and tells the ForumDisplayEvent handler that a later page is wanted.
     */
    private boolean loadingMore;

    private ForumDisplayVar.ForumInfo forum;
    private GetPostVar.ThreadTypes threadTypes;
    /**
     * The sign-in mark shown in the header. It is set from forum.is_sign on each forum display or
     * by a SignEvent, and cleared on a forum switch or a login change.
     */
    private boolean signed;
    // requests made by this screen, so only it reports their outcome
    private boolean signing;
    /**
     * Set by a follow or unfollow click until its result arrives. It also blocks a second click
     * while one is pending.
     */
    private boolean following;
    /**
     * Set when the title was tapped before attentionForums was loaded, so the AttentionListEvent
     * handler opens the switcher.
     */
    private boolean switcherWanted;
    /**
     * Null means not loaded or out of date. A sign-in, a follow change or a login resets it, and
     * the next switcher use fetches it again.
     */
    private ArrayList<GetAttentionListVar.AttentionForum> attentionForums;
    private FilterPopup filterPopup;
    private GamePopup gamePopup;

    public static AttentionFragment newInstance(int fid) {
        AttentionFragment fragment = new AttentionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FID, fid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The header, which takes the status bar padding on the main screen.
     */
    public ViewGroup getHeaderLayout() {
        return headerLayout;
    }

    /**
     * The group that takes the status bar padding in AttentionActivity: the header as well.
     */
    public ViewGroup getContentGroup() {
        return headerLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attention, container, false);
        // Reads the fid that switchForum last stored, so a rebuilt view returns to the forum
        // switched to, not the one first opened.
        fid = getArguments().getInt(ARG_FID);
        headerLayout = (ViewGroup) view.findViewById(R.id.attention_header);
        View backView = view.findViewById(R.id.attention_back);
        // the forum tab of the main screen has no way back
        backView.setVisibility(getActivity() instanceof AttentionActivity ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(this);
        titleView = (TextView) view.findViewById(R.id.attention_title);
        titleView.setOnClickListener(this);
        squareView = (TextView) view.findViewById(R.id.attention_square);
        squareView.setOnClickListener(this);
        view.findViewById(R.id.attention_search).setOnClickListener(this);
        signView = (TextView) view.findViewById(R.id.attention_sign);
        signView.setOnClickListener(this);
        followView = (TextView) view.findViewById(R.id.attention_follow);
        followView.setOnClickListener(this);
        view.findViewById(R.id.attention_compose).setOnClickListener(this);
        listPage = view.findViewById(R.id.attention_list_page);
        squareContainer = view.findViewById(R.id.attention_square_container);

        filterView = (AttentionFilterView) view.findViewById(R.id.attention_filter_view);
        filterView.setListener(new AttentionFilterView.TabSelectListener() {
            @Override
            public void onTabSelected(int tab) {
                AttentionFragment.this.onTabSelected(tab);
            }
        });

        threadAdapter = new ThreadListAdapter(getActivity(), threads, new ThreadListAdapter.ThreadClickListener() {
            @Override
            public void onItemClick(int position) {
                ThreadActivity.start(getActivity(), threadAdapter.getThread(position).tid);
            }
        });
        topHotAdapter = new TopHotAdapter(getActivity(), hotThreads, new TopHotAdapter.TopHotClickListener() {
            @Override
            public void onItemClick(int position) {
                ThreadActivity.start(getActivity(), topHotAdapter.getThread(position).tid);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.attention_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The all-tab adapter is shown first; selectTab swaps in topHotAdapter only for the 24
        // hours tab.
        recyclerView.setAdapter(threadAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // the next page is asked for outside the scroll callback, which may run in layout
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreIfNeeded();
                    }
                });
            }
        });

        refreshLayout = (AttentionSwipeRefreshLayout) view.findViewById(R.id.attention_refresh_layout);
        // The refresh gesture starts only when the list sits at its top, that is, when it cannot
        // scroll up (direction -1).
        refreshLayout.setCanChildScrollUpHandler(new AttentionSwipeRefreshLayout.ChildScrollUpHandler() {
            @Override
            public boolean isChildScrollUp() {
                return recyclerView.canScrollVertically(-1);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh skips the cache, and the current rows stay on screen until the
                // result arrives. A failure then only stops the spinner, because the state is no
                // longer loading.
                loadTab(false);
            }
        });
        loadDataStateView = (LoadDataStateView) view.findViewById(R.id.load_data_state_view);
        loadDataStateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {
            @Override
            public void retryLoadData() {
                loadTab(true);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so the handlers, which touch views
        // without null checks, run only while the view exists.
        EventBus.getDefault().register(this);
        updateHeader();
        filterView.setSelectedTab(tab);
        // The loading state marks a first load. The handlers show the error view only when a
        // failure arrives in this state.
        loadDataStateView.updateView(LoadDataStateView.STATE_LOADING);
        loadTab(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (filterPopup != null) {
            filterPopup.dismiss();
        }
        if (gamePopup != null) {
            gamePopup.dismiss();
        }
    }

    /**
     * All and 24 hours read the forum display (24 hours shows its hot list, unfiltered); video and
     * news have their own lists.
     */
    private void loadTab(boolean fromCache) {
        // Starting over cancels the wait for a later page and accepts page 1 again. A page 2 still
        // in flight is then dropped, because the handler takes later pages only while loadingMore
        // is set.
        loadingMore = false;
        firstPageAwaited = true;
        if (tab == AttentionFilterView.TAB_TYPE_NEWS) {
            ForumApi.fetchForumNews(fid, fromCache);
        } else if (tab == AttentionFilterView.TAB_TYPE_VIDEO) {
            ForumApi.fetchForumVideos(fid, fromCache);
        } else if (tab == AttentionFilterView.TAB_TYPE_24H) {
            // The 24 hours tab always asks for the unfiltered page 1, which is the exact shape the
            // handler checks before reading tophot.
            ForumApi.fetchForumThreads(fid, 0, false, false, false, 1, fromCache);
        } else {
            ForumApi.fetchForumThreads(fid, typeId, digest, hot, newthread, 1, fromCache);
        }
    }

    private void loadMoreIfNeeded() {
        // Only the all tab pages. The loaded-state check keeps a first-load, empty or error list
        // from paging. Example: with 20 threads loaded, the request goes out once position 19 or
        // later is visible.
        if (tab == AttentionFilterView.TAB_TYPE_ALL && hasMore && !loadingMore && loadDataStateView.getLoadDataState() == LoadDataStateView.STATE_LOADED
                && layoutManager.findLastVisibleItemPosition() >= threads.size() - 1) {
            loadingMore = true;
            // The loading footer stays up until the page's event replaces it, either with the
            // no-more footer or with nothing.
            threadAdapter.setFooter(true, getString(R.string.loading_more));
            // Pages are 1-based and page holds the last page shown, so this asks for page + 1,
            // always from the network.
            ForumApi.fetchForumThreads(fid, typeId, digest, hot, newthread, page + 1, false);
        }
    }

    private void onTabSelected(int tab) {
        // The types and more tabs open popups instead of switching tab; a choice made there then
        // moves to the all tab.
        if (tab == AttentionFilterView.TAB_TYPE_SUB_FORUM) {
            showTypesPopup();
        } else if (tab == AttentionFilterView.TAB_TYPE_FILTER) {
            showMorePopup();
        } else {
            if (tab == AttentionFilterView.TAB_TYPE_ALL) {
                // all drops the type and the other filters
                typeId = 0;
                digest = hot = newthread = false;
                updateFilterMarks();
            }
            selectTab(tab);
        }
    }

    /**
     * Shows the tab's list from its first page.
     */
    private void selectTab(int tab) {
        // Both lists and both footers are cleared before the adapter swap, so the old tab's rows
        // never show under the new one while it loads.
        this.tab = tab;
        filterView.setSelectedTab(tab);
        threads.clear();
        hotThreads.clear();
        hasMore = false;
        threadAdapter.setFooter(false, null);
        topHotAdapter.setFooter(false, null);
        threadAdapter.notifyDataSetChanged();
        topHotAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(tab == AttentionFilterView.TAB_TYPE_24H ? topHotAdapter : threadAdapter);
        loadDataStateView.updateView(LoadDataStateView.STATE_LOADING);
        loadTab(true);
    }

    private void updateFilterMarks() {
        filterView.setSubForumSelected(typeId != 0);
        filterView.setMoreSelected(digest || hot || newthread);
    }

    private void showTypesPopup() {
        FilterPopup.FilterGroup group = new FilterPopup.FilterGroup();
        group.name = getString(R.string.attention_filter_types);
        group.items = new ArrayList<>();
        // type:0 stands for no type filter. It matches typeId 0, which showFilterPopup marks as
        // selected.
        group.items.add(new FilterPopup.FilterItem("type:0", getString(R.string.attention_filter_all_types)));
        if (threadTypes != null && threadTypes.types != null) {
            for (Map.Entry<String, String> type : threadTypes.types.entrySet()) {
                // The map keys must be numeric, since the click handler parses them back with
                // Integer.parseInt.
                group.items.add(new FilterPopup.FilterItem("type:" + type.getKey(), type.getValue()));
            }
        }
        ArrayList<FilterPopup.FilterGroup> groups = new ArrayList<>();
        groups.add(group);
        // The tab mark is lit while the popup is open; the dismiss listener then resets it from
        // the filters actually set.
        filterView.setSubForumSelected(true);
        showFilterPopup(groups);
    }

    private void showMorePopup() {
        FilterPopup.FilterGroup show = new FilterPopup.FilterGroup();
        show.name = getString(R.string.attention_filter_show);
        show.items = new ArrayList<>();
        show.items.add(new FilterPopup.FilterItem("show:all", getString(R.string.attention_tab_all)));
        show.items.add(new FilterPopup.FilterItem("show:digest", getString(R.string.attention_filter_digest)));
        show.items.add(new FilterPopup.FilterItem("show:hot", getString(R.string.attention_filter_hot)));
        FilterPopup.FilterGroup order = new FilterPopup.FilterGroup();
        order.name = getString(R.string.attention_filter_order);
        order.items = new ArrayList<>();
        order.items.add(new FilterPopup.FilterItem("order:lastpost", getString(R.string.attention_filter_lastpost)));
        order.items.add(new FilterPopup.FilterItem("order:new", getString(R.string.attention_filter_newthread)));
        ArrayList<FilterPopup.FilterGroup> groups = new ArrayList<>();
        groups.add(show);
        groups.add(order);
        filterView.setMoreSelected(true);
        showFilterPopup(groups);
    }

    private void showFilterPopup(ArrayList<FilterPopup.FilterGroup> groups) {
        HashSet<String> selectedKeys = new HashSet<>();
        selectedKeys.add("type:" + typeId);
        // The selected set covers every group, so whichever popup is shown finds its current
        // choice. Digest takes precedence over hot, though a click never sets both.
        selectedKeys.add(digest ? "show:digest" : hot ? "show:hot" : "show:all");
        selectedKeys.add(newthread ? "order:new" : "order:lastpost");
        filterPopup = new FilterPopup(getActivity(), 4, groups, selectedKeys, new FilterPopup.OnFilterItemClickListener() {
            @Override
            public void onFilterItemClick(FilterPopup.FilterItem item) {
                // Keys have the form group:value. A type click changes only typeId, a show click
                // sets at most one of digest and hot, and an order click sets newthread; the other
                // filters stay as they were. Example: show:hot gives digest false and hot true.
                String[] key = item.key.split(":");
                if ("type".equals(key[0])) {
                    typeId = Integer.parseInt(key[1]);
                } else if ("show".equals(key[0])) {
                    digest = "digest".equals(key[1]);
                    hot = "hot".equals(key[1]);
                } else {
                    newthread = "new".equals(key[1]);
                }
                filterPopup.dismiss();
                // This calls selectTab directly rather than onTabSelected, which would clear the
                // filters just chosen; the all tab reloads from page 1 with all filters combined.
                selectTab(AttentionFilterView.TAB_TYPE_ALL);
            }
        }, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                updateFilterMarks();
            }
        });
        filterPopup.show(filterView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.attention_back) {
            getActivity().finish();
        } else if (id == R.id.attention_title) {
            showSwitcher();
        } else if (id == R.id.attention_square) {
            // The square button toggles: it opens the square when it is hidden and closes it when
            // it is shown.
            showSquare(squareContainer.getVisibility() != View.VISIBLE);
        } else if (id == R.id.attention_search) {
            SearchActivity.start(getActivity());
        } else if (!LoginManager.getInstance().isLoggedIn()) {
            // signing in, following and composing need a login
            startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
        } else if (id == R.id.attention_sign) {
            if (signed) {
                ToastUtil.makeText(getActivity(), R.string.attention_signed, Toast.LENGTH_SHORT).show();
            } else if (!signing) {
                // signing marks the SignEvent that follows as this screen's own and stops a second
                // request while one is pending.
                signing = true;
                ForumApi.signIn(fid);
            }
        } else if (id == R.id.attention_follow) {
            if (forum != null && !following) {
                following = true;
                // is_attention 1 means followed. The click asks for the opposite state, and the
                // header changes only when the result arrives.
                if (forum.is_attention == 1) {
                    // The fids go as an array; onFollowResult looks for this forum in it, because
                    // results for other forums reach the handler as well.
                    ForumApi.unfollowForums(new int[]{fid});
                } else {
                    ForumApi.followForums(new int[]{fid});
                }
            }
        } else if (id == R.id.attention_compose) {
            // The current typeId is passed on as the preset type, together with the forum's type
            // map and whether a type is required. These are null and false until a forum display
            // has loaded them.
            ComposeThreadActivity.start(getActivity(), fid, typeId, threadTypes != null ? threadTypes.types : null,
                    threadTypes != null && threadTypes.required);
        }
    }

    /**
     * The square of forums takes the list's place; a forum tapped there opens in its own screen.
     */
    private void showSquare(boolean show) {
        // The square fragment is added only on first show and afterwards just hidden or shown with
        // its container. Looking it up by container id stops a second add.
        if (show && getChildFragmentManager().findFragmentById(R.id.attention_square_container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.attention_square_container, SquareFragment.newInstance()).commit();
        }
        squareContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        listPage.setVisibility(show ? View.GONE : View.VISIBLE);
        squareView.setText(show ? R.string.attention_square_close : R.string.attention_square);
    }

    /**
     * The forum switcher lists the followed forums, and this one first if it is not among them.
     * The list is fetched on first use and again after a login or a follow change.
     */
    private void showSwitcher() {
        // Without a loaded list the switcher waits. The fetch's AttentionListEvent reopens it
        // through switcherWanted, and uid 0 is the only uid that handler accepts.
        if (attentionForums == null) {
            switcherWanted = true;
            ForumApi.fetchAttentionList(0);
            return;
        }
        ArrayList<GamePopup.Game> games = new ArrayList<>();
        boolean listed = false;
        for (GetAttentionListVar.AttentionForum attentionForum : attentionForums) {
            // fid arrives as a string and must parse as an int. listed records whether the current
            // forum is among those followed.
            int forumId = Integer.parseInt(attentionForum.fid);
            listed |= forumId == fid;
            games.add(new GamePopup.Game(forumId, attentionForum.name, attentionForum.icon, attentionForum.signed == 1));
        }
        if (!listed && forum != null) {
            // The current forum is put first, so the popup always offers it even when it is not
            // followed; if the forum is not yet loaded it is left out.
            games.add(0, new GamePopup.Game(fid, forum.name, forum.icon, signed));
        }
        // An empty followed list still opens the popup after the toast, holding at most the
        // current forum.
        if (attentionForums.isEmpty()) {
            ToastUtil.makeText(getActivity(), R.string.attention_no_forum, Toast.LENGTH_SHORT).show();
        }
        gamePopup = new GamePopup(getActivity(), games, fid, new GamePopup.OnGameSelectListener() {
            @Override
            public void onGameSelected(GamePopup.Game game) {
                gamePopup.dismiss();
                // Picking the forum already shown only closes the popup.
                if (game.id != fid) {
                    switchForum(game.id);
                }
            }
        }, null);
        gamePopup.show(headerLayout);
    }

    private void switchForum(int newFid) {
        // Everything tied to the old forum is reset before the reload, so the header shows
        // attention_switch_forum and an unsigned, unfollowed state until the new forum display
        // arrives.
        fid = newFid;
        // kept in the arguments, so a recreated screen shows the same forum
        getArguments().putInt(ARG_FID, fid);
        forum = null;
        threadTypes = null;
        signed = false;
        typeId = 0;
        digest = hot = newthread = false;
        updateFilterMarks();
        updateHeader();
        showSquare(false);
        selectTab(AttentionFilterView.TAB_TYPE_ALL);
    }

    private void updateHeader() {
        // The header reflects only forum and signed, so every change to either of them is followed
        // by a call here.
        titleView.setText(forum != null ? forum.name + " ▼" : getString(R.string.attention_switch_forum));
        signView.setText(signed ? R.string.attention_signed : R.string.attention_sign);
        followView.setText(forum != null && forum.is_attention == 1 ? R.string.attention_followed : R.string.attention_follow);
    }

    private void toast(Rsp response, int defaultText, int icon) {
        // The server's messagestr is preferred over the local fallback text, and a null response
        // gets the fallback.
        if (response != null && response.Message != null && response.Message.messagestr != null) {
            ToastUtil.makeText(getActivity(), response.Message.messagestr, icon, Toast.LENGTH_SHORT).show();
        } else {
            ToastUtil.makeText(getActivity(), defaultText, icon, Toast.LENGTH_SHORT).show();
        }
    }

    private void setViewState(int state) {
        // Any result ends the pull-to-refresh spinner as well as setting the state view.
        refreshLayout.setRefreshing(false);
        loadDataStateView.updateView(state);
    }

    public void onEventMainThread(ForumDisplayEvent event) {
        // Results for another forum, including those still in flight from before a switch, are
        // dropped.
        if (event.req.fid != fid) {
            return;
        }
        if (event.isSuccess()) {
            ForumDisplayVar vars = event.response.Variables;
            // Forum info and thread types are taken from any successful result for this forum,
            // whatever tab or filters it was for, and only when present. A result without them
            // keeps the earlier values.
            if (vars.forum != null) {
                forum = vars.forum;
                signed = forum.is_sign == 1;
            }
            if (vars.threadtypes != null) {
                threadTypes = vars.threadtypes;
            }
            updateHeader();
        }
        // plain means unfiltered, which is the only request shape the 24 hours tab sends.
        boolean plain = event.req.typeId == 0 && !event.req.digest && !event.req.hot && !event.req.newthread;
        // The 24 hours tab takes only an unfiltered page 1, and its rows come from tophot rather
        // than from the thread list.
        if (tab == AttentionFilterView.TAB_TYPE_24H && plain && event.req.pageIndex == 1) {
            if (event.isSuccess()) {
                hotThreads.clear();
                if (event.response.Variables.tophot != null) {
                    hotThreads.addAll(event.response.Variables.tophot);
                }
                topHotAdapter.notifyDataSetChanged();
                // An empty list gets no footer, because the empty state view takes its place.
                topHotAdapter.setFooter(false, hotThreads.isEmpty() ? null : getString(R.string.no_more_data));
                setViewState(hotThreads.isEmpty() ? LoadDataStateView.STATE_DATA_EMPTY : LoadDataStateView.STATE_LOADED);
            } else if (loadDataStateView.getLoadDataState() == LoadDataStateView.STATE_LOADING) {
                setViewState(LoadDataStateView.STATE_ERROR);
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else if (tab == AttentionFilterView.TAB_TYPE_ALL && event.req.typeId == typeId && event.req.digest == digest
                && event.req.hot == hot && event.req.newthread == newthread
                && (event.req.pageIndex <= 1 ? firstPageAwaited : loadingMore)) {
            // Reached only for the all tab, with the same filters as now, when the page is still
            // wanted: page 1 while firstPageAwaited is set, a later page while loadingMore is set.
            // Example: after leaving the all tab and coming back, an old page 2 is dropped because
            // loadTab cleared loadingMore.
            if (event.isSuccess()) {
                ForumDisplayVar vars = event.response.Variables;
                if (event.req.pageIndex <= 1) {
                    // Page 1 replaces the list, so its cached copy and its network copy never
                    // stack; later pages append.
                    threads.clear();
                }
                if (vars.forum_threadlist != null) {
                    threads.addAll(vars.forum_threadlist);
                }
                page = event.req.pageIndex;
                // Example: with perpage 20, a page of 20 threads means more may follow. A page of
                // 19, a missing list or a perpage of 0 ends the paging.
                hasMore = vars.forum_threadlist != null && vars.perpage > 0 && vars.forum_threadlist.size() >= vars.perpage;
                // a next page asked for between the two deliveries of page 1 is still awaited
                if (event.req.pageIndex > 1) {
                    loadingMore = false;
                    firstPageAwaited = false;
                }
                threadAdapter.notifyDataSetChanged();
                // The no-more footer shows only at the end of a non-empty list. While more may
                // follow it is hidden, and the scroll listener puts up the loading footer.
                threadAdapter.setFooter(false, hasMore || threads.isEmpty() ? null : getString(R.string.no_more_data));
                setViewState(threads.isEmpty() ? LoadDataStateView.STATE_DATA_EMPTY : LoadDataStateView.STATE_LOADED);
            } else if (event.req.pageIndex > 1) {
                // a failed page can be asked for again by scrolling
                loadingMore = false;
                // Removing the loading footer leaves the rows as they were; the state view is not
                // touched.
                threadAdapter.setFooter(false, null);
            } else if (loadDataStateView.getLoadDataState() == LoadDataStateView.STATE_LOADING) {
                setViewState(LoadDataStateView.STATE_ERROR);
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    public void onEventMainThread(ForumNewsEvent event) {
        // News and video results count only while their tab is shown, so a late one never
        // overwrites another tab's list.
        if (event.req.fid == fid && tab == AttentionFilterView.TAB_TYPE_NEWS) {
            // The response is read only on success, so a failed event is never dereferenced.
            showList(event.isSuccess(), event.isSuccess() ? event.response.Variables.list : null);
        }
    }

    public void onEventMainThread(ForumVideosEvent event) {
        if (event.req.fid == fid && tab == AttentionFilterView.TAB_TYPE_VIDEO) {
            showList(event.isSuccess(), event.isSuccess() ? event.response.Variables.list : null);
        }
    }

    /**
     * Video and news come as one list, without paging.
     */
    private void showList(boolean success, ArrayList<ForumDisplayVar.ForumThread> list) {
        // Each result replaces the whole list. hasMore is set false because these tabs have no
        // further page.
        if (success) {
            threads.clear();
            if (list != null) {
                threads.addAll(list);
            }
            hasMore = false;
            threadAdapter.notifyDataSetChanged();
            threadAdapter.setFooter(false, threads.isEmpty() ? null : getString(R.string.no_more_data));
            setViewState(threads.isEmpty() ? LoadDataStateView.STATE_DATA_EMPTY : LoadDataStateView.STATE_LOADED);
        } else if (loadDataStateView.getLoadDataState() == LoadDataStateView.STATE_LOADING) {
            setViewState(LoadDataStateView.STATE_ERROR);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    public void onEventMainThread(SignEvent event) {
        // mine keeps whether this screen asked for the sign-in before the flag is cleared. A
        // sign-in made elsewhere still updates the mark here but shows no toast.
        boolean mine = signing;
        signing = false;
        if (event.isSuccess()) {
            // a sign-in counts for the day, in every forum
            signed = true;
            // The list is dropped so the switcher refetches it with the new sign-in marks.
            attentionForums = null;
            updateHeader();
        }
        if (!mine) {
            return;
        }
        if (event.isSuccess()) {
            toast(event.response, R.string.attention_sign_success, R.drawable.pic_success);
        } else if (event.response != null && event.response.needLogin()) {
            startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
        } else {
            // A sign_already answer still counts as signed: the mark is set and the failure toast
            // shows the server's message.
            if (event.response != null && event.response.Message != null && "sign_already".equals(event.response.Message.messageval)) {
                signed = true;
                updateHeader();
            }
            toast(event.response, R.string.attention_sign_failed, R.drawable.pic_failed);
        }
    }

    public void onEventMainThread(FollowEvent event) {
        onFollowResult(event.req.fids, event.isSuccess(), event.response, true);
    }

    public void onEventMainThread(UnfollowEvent event) {
        onFollowResult(event.req.fids, event.isSuccess(), event.response, false);
    }

    /**
     * Shared by follow and unfollow results; follow tells which state a success sets.
     */
    private void onFollowResult(int[] fids, boolean success, Rsp response, boolean follow) {
        if (success) {
            // the switcher's list is out of date
            attentionForums = null;
        }
        // Results for other forums only clear the switcher list; the header, toast and login
        // prompt concern this forum alone.
        boolean thisForum = false;
        for (int id : fids) {
            thisForum |= id == fid;
        }
        if (!thisForum) {
            return;
        }
        // is_attention is set locally on success, so the header flips without a reload. Without a
        // loaded forum the header keeps attention_follow until the next forum display.
        if (success && forum != null) {
            forum.is_attention = follow ? 1 : 0;
            updateHeader();
        }
        // Only the screen whose click set following shows a toast or the login screen.
        if (!following) {
            return;
        }
        following = false;
        if (success) {
            ToastUtil.makeText(getActivity(), follow ? R.string.attention_follow_success : R.string.attention_unfollow_success,
                    R.drawable.pic_success, Toast.LENGTH_SHORT).show();
            // the square's marks follow the new list
            ForumApi.fetchAttentionList(0);
        } else if (response != null && response.needLogin()) {
            startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
        } else {
            toast(response, R.string.attention_follow_failed, R.drawable.pic_failed);
        }
    }

    public void onEventMainThread(AttentionListEvent event) {
        // uid 0 is the value this screen fetches with; lists for any other uid are left alone.
        if (event.request.uid != 0) {
            return;
        }
        if (event.isSuccess()) {
            // A success with no forumlist becomes an empty list, so the switcher opens with its
            // toast instead of fetching again.
            attentionForums = event.response.Variables.forumlist != null ? event.response.Variables.forumlist
                    : new ArrayList<GetAttentionListVar.AttentionForum>();
        }
        if (switcherWanted) {
            switcherWanted = false;
            // The popup opens only if the fragment is still visible. After a failure
            // attentionForums stays null, so the next title tap fetches again.
            if (event.isSuccess() && isResumed() && !isHidden()) {
                showSwitcher();
            } else if (!event.isSuccess()) {
                toast(event.response, R.string.state_error, R.drawable.pic_failed);
            }
        }
    }

    /**
     * A login or logout changes the follow and sign-in marks: the forum's first page is asked for
     * again.
     */
    public void onEventMainThread(LoginEvent event) {
        // The followed list and the sign-in mark belong to the previous user, so both are dropped
        // before the refetch.
        attentionForums = null;
        signed = false;
        updateHeader();
        if (tab == AttentionFilterView.TAB_TYPE_ALL) {
            // Page 1 comes from the network with the current filters. It replaces the rows only
            // while firstPageAwaited is set; once a later page is shown it only refreshes the
            // forum info and the header.
            ForumApi.fetchForumThreads(fid, typeId, digest, hot, newthread, 1, false);
        } else {
            // On the other tabs the forum info is what is wanted: an unfiltered page 1 updates the
            // header, and on the 24 hours tab its list as well.
            ForumApi.fetchForumThreads(fid, 0, false, false, false, 1, false);
        }
    }
}
