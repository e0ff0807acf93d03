/*
 * onCreate reads the uid and type from the arguments. Each loadData call asks ForumApi for one
 * page, and the answer comes back as a SubscribersEvent on the event bus. The handler keeps only
 * answers for this uid and type, records the page size from the server, and passes the list with
 * the request's page index to onLoadResult.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;

import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.SubscribersAdapter;
import com.duowan.bbs.comm.GetUserSubscribeListVar;
import com.duowan.bbs.event.SubscribersEvent;
import com.duowan.bbs.request.ForumApi;

import java.util.ArrayList;

/**
 * Pages through fetchSubscribers for the arguments "com.duowan.bbs.UID" and "type". A tap opens
 * that user's centre.
 */
public class FansAndFollowersFragment extends BaseRecyclerViewFragment<GetUserSubscribeListVar.SubscribeUser> {
    private int uid;
    private String type;

    /**
     * Stays 0 until the first successful response sets it from perpage.
     */
    private int pageSize;

    public static FansAndFollowersFragment newInstance() {
        return new FansAndFollowersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is created. FansAndFollowersActivity sets
        // them from its extras.
        uid = getArguments().getInt("com.duowan.bbs.UID");
        type = getArguments().getString("type");
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new SubscribersAdapter(getActivity());
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        ForumApi.fetchSubscribers(uid, type, page, fromCache);
    }

    @Override
    public int getPageSize() {
        // Returns 0 until a response has come.
        return pageSize;
    }

    public void onEventMainThread(SubscribersEvent event) {
        // Lists of other users or of the other type arrive on the same bus and are ignored.
        if (getActivity() == null || event.req.uid != uid || !event.req.type.equals(type)) return;

        ArrayList<GetUserSubscribeListVar.SubscribeUser> list = null;
        if (event.isSuccess()) {
            list = event.response.Variables.list;
            pageSize = event.response.Variables.perpage;
        }
        // On failure the list is null. Login is needed only when a response arrived and says so.
        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), event.req.pageIndex, list, 1);
    }
}
