/*
 * Lists matches in a refreshable, paged list filtered by game and by status. The header holds two
 * filter labels that open one shared FilterDialog; choosing an option stores the filter and
 * reloads the first page. Game options start as a single all-games entry with id 0. The server's
 * game list replaces them when GetGameEvent arrives, with that entry put back in front. Match
 * pages arrive through GetMatchEvent and go to onDataLoaded together with the next page number.
 */
package com.duowan;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.api.ApiRequests;
import com.duowan.api.comm.MatchModel;
import com.duowan.api.event.GetGameEvent;
import com.duowan.api.event.GetMatchEvent;
import com.duowan.dwegame.R;
import com.duowan.view.FilterDialog;
import com.duowan.view.MatchItemView;

import java.util.ArrayList;

/**
 * 赛事列表页面
 */
public class MatchFragment extends BaseRecyclerViewFragment implements View.OnClickListener {
    /**
     * 游戏id
     */
    private int selectedGameId = 0;
    /**
     * Index chosen in statusOptions, sent unchanged as the status filter, so the order of that
     * list defines the values sent.
     */
    private int selectedStatus = 0;

    private FilterDialog filterDialog;
    private TextView gameFilterView;
    private TextView statusFilterView;
    /**
     * Placeholder option with game_id 0, kept at index 0 of games so that choosing position 0
     * clears the game filter.
     */
    private GetGameEvent.Game allGamesOption;
    private ArrayList<GetGameEvent.Game> games;
    private ArrayList<String> statusOptions;

    public static MatchFragment newInstance() {
        return new MatchFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getMode() {
        return MODE_REFRESH;
    }

    @Override
    public void initHeaderView() {
        super.initHeaderView();
        headerLayout.setVisibility(View.VISIBLE);
        // The filter labels live in this inflated header, so initFilterViews must run after the
        // inflation.
        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_match_header, headerLayout, true);
        initFilterViews();
    }

    private void initFilterViews() {
        gameFilterView = (TextView) headerLayout.findViewById(R.id.match_game);
        statusFilterView = (TextView) headerLayout.findViewById(R.id.match_status);
        statusFilterView.setOnClickListener(this);
        gameFilterView.setOnClickListener(this);
        initFilterData();
        // The game list is fetched each time the header is built; until it arrives only the
        // placeholder is offered.
        ApiRequests.requestGame();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.match_game:
                gameFilterView.setSelected(true);
                statusFilterView.setSelected(false);
                // The pressed label is marked selected, and the dialog's close callback clears
                // both marks.
                showFilterDialog(v, FilterDialog.FILTER_TYPE_GAME);
                break;
            case R.id.match_status:
                gameFilterView.setSelected(false);
                statusFilterView.setSelected(true);
                showFilterDialog(v, FilterDialog.FILTER_TYPE_STATUS);
                break;
            default:
                hideFilterDialog();
                break;
        }
    }

    //初始化筛选器的数据
    private void initFilterData() {
        initGameFilter();
        initStatusFilter();
    }

    private void initGameFilter() {
        allGamesOption = new GetGameEvent.Game();
        allGamesOption.game_id = 0;
        allGamesOption.name = "全部游戏";
        games = new ArrayList<>();
        games.add(0, allGamesOption);
    }

    private void initStatusFilter() {
        statusOptions = new ArrayList<>();
        statusOptions.add("全部赛事");
        statusOptions.add("未开始");
        statusOptions.add("正在进行");
        statusOptions.add("已结束");
    }

    private void showFilterDialog(View anchor, int dialogType) {
        // One dialog serves both filters: it gets both data lists each time and only its type
        // changes.
        filterDialog = getFilterDialog(dialogType);
        filterDialog.setGameData(games);
        filterDialog.setStatusData(statusOptions);
        filterDialog.setDialogType(dialogType);
        filterDialog.show(anchor);
    }

    private void hideFilterDialog() {
        if (filterDialog != null) {
            filterDialog.hide();
        }
    }

    @Override
    public void loadData(int page, boolean useCache) {
        // useCache is not used by this request.
        ApiRequests.requestMatch(selectedGameId, selectedStatus, page);
    }

    @Override
    public LoadMoreAdapter createAdapter() {
        return new MatchAdapter();
    }

    class MatchAdapter extends LoadMoreAdapter<MatchModel, MatchViewHolder> {
        public MatchAdapter() {
            super(R.layout.fragment_match, MatchViewHolder.class);
        }

        @Override
        public void bindItem(MatchViewHolder holder, MatchModel model, int position) {
            holder.matchItem.setData(model);
        }
    }

    public void onEventMainThread(GetMatchEvent event) {
        if (getActivity() != null) {
            if (event.isSuccess()) {
                // hasMore of 1 means another page exists, and the next page is the requested one
                // plus one; page 2 with hasMore 1 leads to page 3.
                onDataLoaded(true, event.rsp.data.event_list, event.rsp.data.hasMore == 1, event.req.page, event.req.page + 1);
            } else {
                // On failure the footer is hidden and page 1 is reported without data.
                footerLayout.setVisibility(View.GONE);
                onDataLoaded(false, null, false, 1, 1);
            }
        }
    }

    public void onEventMainThread(GetGameEvent event) {
        if (getActivity() != null && event.isSuccess()) {
            // The server list replaces the placeholder-only list; inserting at 0 shifts the server
            // games by one, so a dialog position indexes games directly.
            games = event.rsp.data.game_list;
            games.add(0, allGamesOption);
            filterDialog = getFilterDialog(FilterDialog.FILTER_TYPE_GAME);
            filterDialog.setGameData(games);
        }
    }

    private FilterDialog getFilterDialog(int dialogType) {
        // The dialog is created once with the first type asked for; later calls only replace its
        // listener.
        if (filterDialog == null) {
            filterDialog = new FilterDialog(getContext(), dialogType);
        }

        filterDialog.setListener(new FilterDialog.OnDialogListener() {
            @Override
            public void choose(int type, int position) {
                if (FilterDialog.FILTER_TYPE_GAME == type) {
                    if (games != null) {
                        // Example: server games with ids 5 and 9 become [all(0), 5, 9], and
                        // choosing position 2 sets selectedGameId to 9.
                        selectedGameId = games.get(position).game_id;
                    }
                } else {
                    selectedStatus = position;
                }
                // Any choice restarts the list from page 1.
                loadData(1, true);
            }

            @Override
            public void close() {
                gameFilterView.setSelected(false);
                statusFilterView.setSelected(false);
            }
        });
        return filterDialog;
    }

    public static class MatchViewHolder extends RecyclerView.ViewHolder {
        MatchItemView matchItem;

        public MatchViewHolder(View itemView) {
            super(itemView);
            matchItem = (MatchItemView) itemView.findViewById(R.id.match_item);
        }
    }
}
