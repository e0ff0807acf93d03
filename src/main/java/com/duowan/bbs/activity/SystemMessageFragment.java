/*
 * Lists system notices, some of which carry a friend request, on top of a shared recycler-view
 * base that calls createAdapter and loadData. Results arrive as EventBus events. A message list
 * event is handed to onLoadResult, and a friend-action result updates the adapter and shows a
 * toast.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.SystemMessageAdapter;
import com.duowan.bbs.event.ActionResultEvent;
import com.duowan.bbs.event.MessageListEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.ToastUtil;

import java.util.ArrayList;

/**
 * 系统消息，有加好友动作
 */
public class SystemMessageFragment extends BaseRecyclerViewFragment {
    @Override
    public BaseListAdapter createAdapter() {
        return createSystemMessageAdapter();
    }

    public static SystemMessageFragment newInstance() {
        return new SystemMessageFragment();
    }

    public SystemMessageAdapter createSystemMessageAdapter() {
        return new SystemMessageAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.background);
    }

    @Override
    public int getPageSize() {
        // Uses the largest int as the page size, and loadData ignores pageNo, so the whole notice
        // list comes back in a single request.
        return Integer.MAX_VALUE;
    }

    @Override
    public void loadData(int pageNo, boolean fromCache) {
        ForumApi.fetchMessages(fromCache);
    }

    public void onEventMainThread(MessageListEvent event) {
        // Events that arrive after the fragment has left its activity are ignored.
        if (getActivity() != null) {
            // On failure no list is passed, and the login flag is read only when a response object
            // exists.
            ArrayList messages = event.isSuccess() ? event.response.Variables.noticelist : null;
            onLoadResult(event.isSuccess(), (event.response != null && event.response.needLogin()), 0, messages, 1);
        }
    }

    public void onEventMainThread(ActionResultEvent event) {
        if (getActivity() != null) {
            if (event.isSuccess()) {
                ((SystemMessageAdapter) adapter).setFriendAdded(event.req.uid);
                ToastUtil.makeText(getActivity(), event.response.Message.messagestr, R.drawable.pic_success, Toast.LENGTH_SHORT).show();
            } else {
                // The fixed fallback text is used whenever any link from the response to its
                // message string is null.
                if(event.response == null || event.response.Message == null  || event.response.Message.messagestr == null){
                    ToastUtil.makeText(getActivity(), "加好友失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                }else{
                    ToastUtil.makeText(getActivity(), event.response.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
