/*
 * Shows one user's threads in a paged list, with uid 0 meaning the signed-in user. loadData asks
 * ForumApi for a page, and the answer comes back later as a UserThreadsEvent handled by
 * onEventMainThread. That handler drops events for another uid or after the fragment has left its
 * activity. It then records the page size from the response and passes the outcome to the base
 * fragment's onLoadResult. uid is read from the arguments in onCreate, so loads depend on onCreate
 * having run first.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;

import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.UserThreadListAdapter;
import com.duowan.bbs.comm.GetUserThreadsVar;
import com.duowan.bbs.event.UserThreadsEvent;
import com.duowan.bbs.request.ForumApi;

import java.util.ArrayList;

/**
 * One user's threads, a page at a time (argument "com.duowan.bbs.UID", 0 for oneself). A tap opens
 * the thread.
 */
public class UserThreadsFragment extends BaseRecyclerViewFragment<GetUserThreadsVar.ThreadItem> {
    /**
     * Set once in onCreate, 0 when there are no arguments; also used to match incoming events to
     * this screen.
     */
    private int uid;

    /**
     * Stays 0 until the first successful response sets it from perpage.
     */
    private int pageSize;

    public static UserThreadsFragment newInstance() {
        return new UserThreadsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getArguments() != null ? getArguments().getInt("com.duowan.bbs.UID") : 0;
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new UserThreadListAdapter(getActivity(), new UserThreadListAdapter.ThreadClickListener() {
            @Override
            public void onThreadClick(GetUserThreadsVar.ThreadItem item) {
                ThreadActivity.start(getActivity(), item.tid);
            }
        });
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        // Nothing is returned here; the page arrives later as a UserThreadsEvent carrying the same
        // uid and page index.
        ForumApi.fetchUserThreads(uid, page, fromCache);
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    public void onEventMainThread(UserThreadsEvent event) {
        // Another screen's list of another user arrives on the same bus and is ignored.
        if (getActivity() == null || event.req.uid != uid) return;

        // Stays null on failure, so a failed load still reaches onLoadResult and the base fragment
        // can show it.
        ArrayList<GetUserThreadsVar.ThreadItem> list = null;
        if (event.isSuccess()) {
            list = event.response.Variables.list;
            // Overwritten on every successful page, so the perpage of the latest response is what
            // getPageSize reports.
            pageSize = event.response.Variables.perpage;
        }
        // needLogin is read only when a response object exists; the closing 1 is passed to
        // onLoadResult unchanged.
        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), event.req.pageIndex, list, 1);
    }
}
