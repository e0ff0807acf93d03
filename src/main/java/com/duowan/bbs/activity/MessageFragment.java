/*
 * Conversations are loaded 20 at a time. loadData sends the start offset to fetchChatList, and the
 * ChatListEvent carries that offset back to onLoadResult. A separate NoticeEvent changes the
 * unread count on row 0 of the adapter and redraws only that row.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.view.View;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.ChatListAdapter;
import com.duowan.bbs.comm.GetChatListVar;
import com.duowan.bbs.event.ChatListEvent;
import com.duowan.bbs.event.NoticeEvent;
import com.duowan.bbs.request.ForumApi;

import java.util.ArrayList;

/**
 * 我的消息: the system-message and @-message rows, then the conversations, 20 at a time by offset.
 */
public class MessageFragment extends BaseRecyclerViewFragment<GetChatListVar.ChatListItem> {

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page background is set behind the list.
        view.setBackgroundResource(R.color.background);
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new ChatListAdapter(getActivity());
    }

    @Override
    public int getPageSize() {
        return 20;
    }

    @Override
    public void loadData(int start, boolean fromCache) {
        ForumApi.fetchChatList(start, fromCache);
    }

    public void onEventMainThread(ChatListEvent event) {
        // Every chat-list answer is taken. There is no check that it answers this screen's
        // request.
        if (getActivity() == null) return;
        ArrayList<GetChatListVar.ChatListItem> list = event.isSuccess() ? event.response.Variables.list : null;
        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), event.req.start, list, 2);
    }

    /**
     * newnotice (unread system messages) sets the tip on the system-message row. Only answers that
     * come while this screen is shown count: the system-message list's own answer still counts the
     * notices it has just shown as new.
     */
    public void onEventMainThread(NoticeEvent event) {
        if (!isResumed()) return;
        ((ChatListAdapter) adapter).setUnreadCount(event.noticeCount);
        // Only row 0, the system-message row, is redrawn. The conversation rows are left
        // unchanged.
        adapter.notifyItemChanged(0);
    }
}
