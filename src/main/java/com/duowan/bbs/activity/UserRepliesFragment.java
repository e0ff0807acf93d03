/*
 * onCreate reads the uid from the arguments. Each loadData call asks fetchUserReplies for one
 * page, and the answer comes back as a UserRepliesEvent on the event bus. The handler keeps only
 * answers for this uid, records the page size, and passes the list with the request's page index
 * to onLoadResult.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;

import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.RepliesAdapter;
import com.duowan.bbs.comm.GetUserRepliesVar;
import com.duowan.bbs.event.UserRepliesEvent;
import com.duowan.bbs.request.ForumApi;

import java.util.ArrayList;

/**
 * One user's replies, one item per thread with the newest reply first, a page at a time (argument
 * "com.duowan.bbs.UID", 0 for oneself). A tap opens the thread at that newest reply.
 */
public class UserRepliesFragment extends BaseRecyclerViewFragment<GetUserRepliesVar.UserReplyItem> {
    private int uid;

    /**
     * Stays 0 until the first successful response sets it from perpage.
     */
    private int pageSize;

    public static UserRepliesFragment newInstance() {
        return new UserRepliesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the uid is 0, meaning oneself.
        uid = getArguments() != null ? getArguments().getInt("com.duowan.bbs.UID") : 0;
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new RepliesAdapter(getActivity(), new RepliesAdapter.ReplyClickListener() {
            @Override
            public void onReplyItemClick(GetUserRepliesVar.UserReplyItem item) {
                // Opens the thread by tid and moves to post pid rather than to the start.
                ThreadActivity.startWithPost(getActivity(), item.tid, item.pid);
            }
        });
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        ForumApi.fetchUserReplies(uid, page, fromCache);
    }

    @Override
    public int getPageSize() {
        // Returns 0 until the first successful response.
        return pageSize;
    }

    public void onEventMainThread(UserRepliesEvent event) {
        // Another screen's list of another user arrives on the same bus and is ignored.
        if (getActivity() == null || event.req.uid != uid) return;

        ArrayList<GetUserRepliesVar.UserReplyItem> list = null;
        if (event.isSuccess()) {
            list = event.response.Variables.list;
            // Updated on every success, so the latest response decides the page size.
            pageSize = event.response.Variables.perpage;
        }
        // On failure the list is null. Login is needed only when a response arrived and says so.
        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), event.req.pageIndex, list, 1);
    }
}
