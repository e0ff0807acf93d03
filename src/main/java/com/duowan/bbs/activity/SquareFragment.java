/*
 * Shows forum categories as grouped horizontal grids and marks the forums the user follows. Fetch
 * calls go out through ForumApi, and results come back as EventBus events on the main thread. Each
 * event stores its list in a field and rebuilds the groups from both lists. The forum index
 * decides which load state the state view shows, while the follow list only refreshes the
 * markings. The fragment is registered with the bus only between onViewCreated and onDestroyView,
 * so it gets no events while it has no view.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.SquareGroupAdapter;
import com.duowan.bbs.comm.ForumIndexVar;
import com.duowan.bbs.comm.GetAttentionListVar;
import com.duowan.bbs.event.AttentionListEvent;
import com.duowan.bbs.event.ForumIndexEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.AttentionSwipeRefreshLayout;
import com.duowan.view.LoadDataStateView;
import com.duowan.bbs.widget.SquareHorizontalGridView;
import com.duowan.login.LoginEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SquareFragment extends BaseFragment {
    private LoadDataStateView loadDataStateView;
    private AttentionSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private SquareGroupAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * This is the same list object handed to the adapter's constructor, and updateForumGroups
     * refills it in place rather than replacing it.
     */
    private ArrayList<SquareGroupAdapter.SquareGroup> groups = new ArrayList<>();
    private ArrayList<ForumIndexVar.Forum> forums;
    private ArrayList<GetAttentionListVar.AttentionForum> attentionForums;

    public static SquareFragment newInstance() {
        return new SquareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.square, container, false);
        loadDataStateView = (LoadDataStateView) view.findViewById(R.id.load_data_state_view);
        loadDataStateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {
            @Override
            public void retryLoadData() {
                // Retry goes through the same path as the first load, passing true to
                // fetchForumIndex, while a pull passes false.
                loadFromCache();
            }
        });
        refreshLayout = (AttentionSwipeRefreshLayout) view.findViewById(R.id.square_refresh_layout);
        // Tells the refresh layout whether the list can still scroll up, so a pull starts a
        // refresh only when the first row sits fully at the top. For example, first visible
        // position 0 with top at -12 px returns true, and position 0 with top 0 returns false. Any
        // state other than loaded, or an empty adapter, returns false.
        refreshLayout.setCanChildScrollUpHandler(new AttentionSwipeRefreshLayout.ChildScrollUpHandler() {
            @Override
            public boolean isChildScrollUp() {
                final int viewState = loadDataStateView.getLoadDataState();
                // 2: data loaded
                if (viewState == LoadDataStateView.STATE_LOADED) {
                    final int itemCount = adapter.getItemCount();
                    if (itemCount != 0) {
                        View firstView = layoutManager.getChildAt(0);
                        int position = layoutManager.getPosition(firstView);
                        if ((position == 0 && layoutManager.getChildAt(0).getTop() < 0) || position > 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromNetwork();
            }
        });
        adapter = new SquareGroupAdapter(getContext(), groups, new SquareHorizontalGridView.OnItemClickListener() {
            @Override
            public void onItemClick(SquareHorizontalGridView.SquareForum item) {
                AttentionActivity.start(getContext(), item.id);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.square_recycler_view);
        recyclerView.setItemViewCacheSize(10);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        // Clearing both lists means a recreated view waits for fresh events. With forums null, the
        // call below leaves the group list unchanged.
        forums = null;
        attentionForums = null;
        updateForumGroups();
        // 1: loading
        setViewState(LoadDataStateView.STATE_LOADING);
        loadFromCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void loadFromNetwork() {
        ForumApi.fetchForumIndex(false);
        // The argument is 0, and the AttentionListEvent handler accepts only responses to requests
        // whose uid is 0.
        ForumApi.fetchAttentionList(0);
    }

    private void loadFromCache() {
        ForumApi.fetchForumIndex(true);
        ForumApi.fetchAttentionList(0);
    }

    public void onEventMainThread(LoginEvent event) {
        // Follow state belongs to the previous account, so it is dropped first and the groups are
        // rebuilt with every attended flag false. The current view state is then reapplied
        // unchanged, and a new list is fetched only when logged in.
        attentionForums = null;
        updateForumGroups();
        setViewState(loadDataStateView.getLoadDataState());
        if (event.status.isLoggedIn()) {
            ForumApi.fetchAttentionList(0);
        }
    }

    public void onEventMainThread(ForumIndexEvent event) {
        // Any outcome ends a pull-to-refresh spinner.
        refreshLayout.setRefreshing(false);
        int viewState = loadDataStateView.getLoadDataState();
        if (event.isSuccess()) {
            forums = event.response.Variables.forums;
            updateForumGroups();
            // 2: loaded, 3: empty
            viewState = forums != null && forums.size() > 0 ? LoadDataStateView.STATE_LOADED : LoadDataStateView.STATE_DATA_EMPTY;
        } else if (viewState == LoadDataStateView.STATE_LOADING) {
            // failed while still loading
            viewState = LoadDataStateView.STATE_ERROR;
        }
        // A failure after data was already shown keeps the earlier state, so the old groups stay
        // visible.
        setViewState(viewState);
    }

    public void onEventMainThread(AttentionListEvent event) {
        // Responses for other uids are ignored, and a failed response leaves the current markings
        // as they are.
        if (event.request.uid == 0 && event.isSuccess()) {
            attentionForums = event.response.Variables.forumlist;
            updateForumGroups();
            setViewState(loadDataStateView.getLoadDataState());
        }
    }

    /**
     * Builds groups from the flat forum list. Entries of type group are headers keyed by fid, and
     * every other entry is attached to the header whose fid equals its fup. A child is dropped if
     * its header has not appeared earlier in the list. For example, [group fid 1, forum fid 10 fup
     * 1, group fid 2] gives one group holding forum 10, and group 2 is removed as empty.
     */
    private void updateForumGroups() {
        HashSet<String> attentionForumIds = new HashSet<>();
        if (attentionForums != null) {
            for (GetAttentionListVar.AttentionForum forum : attentionForums) {
                attentionForumIds.add(forum.fid);
            }
        }
        if (forums != null) {
            ArrayList<SquareGroupAdapter.SquareGroup> groups = new ArrayList<>();
            HashMap<String, ArrayList<SquareHorizontalGridView.SquareForum>> itemMap = new HashMap<>();
            for (ForumIndexVar.Forum forum : forums) {
                if ("group".equals(forum.type)) {
                    SquareGroupAdapter.SquareGroup group = new SquareGroupAdapter.SquareGroup();
                    group.name = forum.name;
                    group.items = new ArrayList<>();
                    groups.add(group);
                    itemMap.put(forum.fid, group.items);
                } else {
                    ArrayList<SquareHorizontalGridView.SquareForum> items = itemMap.get(forum.fup);
                    if (items != null) {
                        SquareHorizontalGridView.SquareForum squareForum = new SquareHorizontalGridView.SquareForum();
                        // fid must be a decimal integer here, since Integer.parseInt throws
                        // NumberFormatException otherwise.
                        squareForum.id = Integer.parseInt(forum.fid);
                        squareForum.icon = forum.icon;
                        squareForum.name = forum.name;
                        squareForum.attended = attentionForumIds.contains(forum.fid);
                        items.add(squareForum);
                    }
                }
            }
            // Walks backwards so that removing an index does not shift entries still to be
            // visited.
            for (int i = groups.size() - 1; i >= 0; --i) {
                SquareGroupAdapter.SquareGroup group = groups.get(i);
                if (group.items.size() == 0) {
                    groups.remove(i);
                }
            }
            this.groups.clear();
            this.groups.addAll(groups);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the refresh layout's visibility and the state view in step. This is the only place in
     * the class that changes either one.
     */
    private void setViewState(int viewState) {
        switch (viewState) {
            // the list is shown only once data is loaded
            case LoadDataStateView.STATE_LOADED:
                refreshLayout.setVisibility(View.VISIBLE);
                break;
            default:
                refreshLayout.setVisibility(View.GONE);
                break;
        }
        loadDataStateView.updateView(viewState);
    }
}
