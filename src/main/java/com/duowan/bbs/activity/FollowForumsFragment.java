/*
 * loadData asks for the whole list in one request. AttentionListEvent answers are kept only for
 * this uid. A follow or unfollow tap builds a new one-element fid array, keeps it in pendingFids,
 * and sends it. Follow and unfollow events from any screen update the marks when they succeed. A
 * failure is reported only when the event carries that very array, compared by identity rather
 * than by contents.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.FollowForumsAdapter;
import com.duowan.bbs.comm.GetAttentionListVar;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.event.AttentionListEvent;
import com.duowan.bbs.event.FollowEvent;
import com.duowan.bbs.event.UnfollowEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;

import java.util.ArrayList;

/**
 * The forums the user of argument "com.duowan.bbs.UID" follows (fetchAttentionList, one list).
 * A tap opens the forum. On one's own list each row can be unfollowed and followed again.
 */
public class FollowForumsFragment extends BaseRecyclerViewFragment<GetAttentionListVar.AttentionForum> {
    private int uid;

    /**
     * The fids of the follow or unfollow this screen sent last, so that only its own failures are
     * reported.
     */
    private int[] pendingFids;

    public static FollowForumsFragment newInstance() {
        return new FollowForumsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getArguments().getInt("com.duowan.bbs.UID");
    }

    @Override
    public BaseListAdapter createAdapter() {
        // Whether the adapter shows follow controls depends on the same rule as the activity's
        // title: uid 0, a negative uid, or the signed-in uid mean oneself.
        boolean mine = uid <= 0 || uid == LoginManager.getInstance().getUid();
        return new FollowForumsAdapter(getActivity(), mine, new FollowForumsAdapter.ForumActionListener() {
            @Override
            public void onForumClick(GetAttentionListVar.AttentionForum forum) {
                AttentionActivity.start(getActivity(), Integer.parseInt(forum.fid));
            }

            @Override
            public void onFollowClick(GetAttentionListVar.AttentionForum forum, boolean followed) {
                // A new array each tap means a later tap replaces the reference, so an earlier
                // request's failure is no longer reported.
                pendingFids = new int[]{Integer.parseInt(forum.fid)};
                // followed is the row's current state, so the tap sends the opposite action.
                if (followed) {
                    ForumApi.unfollowForums(pendingFids);
                } else {
                    ForumApi.followForums(pendingFids);
                }
            }
        });
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        // page and fromCache are ignored. Every load is a fresh request for the whole list.
        ForumApi.fetchAttentionList(uid);
    }

    /**
     * The whole list comes in one answer, so no further page is asked for.
     */
    @Override
    public int getPageSize() {
        return Integer.MAX_VALUE;
    }

    public void onEventMainThread(AttentionListEvent event) {
        if (getActivity() == null || event.request.uid != uid) return;

        ArrayList<GetAttentionListVar.AttentionForum> list = null;
        if (event.isSuccess()) {
            list = event.response.Variables.forumlist;
        }
        // The whole list goes in as page 0.
        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), 0, list, 1);
    }

    public void onEventMainThread(FollowEvent event) {
        onFollowResult(event.isSuccess(), event.req.fids, true, event.response);
    }

    public void onEventMainThread(UnfollowEvent event) {
        onFollowResult(event.isSuccess(), event.req.fids, false, event.response);
    }

    /**
     * Follows made anywhere update the marks; a failure is reported only for this screen's own
     * request.
     */
    private void onFollowResult(boolean success, int[] fids, boolean followed, Rsp<?> response) {
        // Answers that come after the fragment has left its activity are dropped.
        if (getActivity() == null) return;
        // Success updates the marks for every fid in the event, whichever screen sent it.
        if (success) {
            ((FollowForumsAdapter) adapter).setFollowed(fids, followed);
        } else if (fids == pendingFids) {
            if (response != null && response.needLogin()) {
                // The login screen is opened with request code 1. The follow is not sent again
                // here.
                startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
            } else if (response != null && response.Message != null && response.Message.messagestr != null) {
                ToastUtil.makeText(getActivity(), response.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(getActivity(), R.string.attention_failed, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
