/*
 * Lists user search results and lets the user follow a listed user. Searching and paging work as
 * in the thread tab: a request goes out through ForumApi, and a SearchUserEvent stores the request
 * and passes its results on. A follow click remembers the item and its position, shows a progress
 * dialog and sends a subscribe request. The SubscribeUserEvent handler closes the dialog and acts
 * only on the remembered user. On success it updates that item's follow flag and replaces the row.
 * Otherwise it starts the login screen or shows a failure toast.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.SearchUserAdapter;
import com.duowan.bbs.comm.SearchReq;
import com.duowan.bbs.comm.SearchUserListVar;
import com.duowan.bbs.comm.SubscribeUserEvent;
import com.duowan.bbs.event.SearchUserEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;

import java.util.ArrayList;

public class SearchUserFragment extends BaseRecyclerViewFragment {
    private SearchReq searchReq;
    private ProgressDialogFragment progressDialog;
    /**
     * selectedUser and position are overwritten by both follow and item clicks, so a subscribe
     * result is applied to the user chosen last.
     */
    private SearchUserListVar.SearchUserItem selectedUser;
    private int position;

    public static SearchUserFragment newInstance() {
        return new SearchUserFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setState(2);
    }

    @Override
    public int getPageSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new SearchUserAdapter(getActivity(), new SearchUserAdapter.SearchUserActionListener() {
            @Override
            public void onFollowClick(int position, SearchUserListVar.SearchUserItem item) {
                selectedUser = item;
                SearchUserFragment.this.position = position;
                progressDialog = ProgressDialogFragment.newInstance();
                progressDialog.show(getActivity());
                // The outcome comes back as a SubscribeUserEvent handled below.
                ForumApi.subscribeUser(item.uid, "on");
            }

            @Override
            public void onItemClick(int position, SearchUserListVar.SearchUserItem item) {
                selectedUser = item;
                SearchUserFragment.this.position = position;
                UserCenterActivity.start(getActivity(), item.uid);
            }
        });
    }


    @Override
    public void loadData(int pageIndex, boolean fromCache) {
        // Same rule as the thread tab: the host activity's keyword seeds the first load, and later
        // the last event's request supplies it.
        if (searchReq == null) {
            String keyword = ((SearchActivity) getActivity()).getKeyword();
            searchReq = new SearchReq(keyword, pageIndex, "yes");
        }
        if (!TextUtils.isEmpty(searchReq.keyword)) {
            ForumApi.searchUsers(searchReq.keyword, pageIndex, fromCache);
        }
    }


    public void search(String keyword) {
        hideKeyboard();
        // The keyboard is hidden even when an empty keyword ends the search.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        setState(1);
        ForumApi.searchUsers(keyword, 0, true);
    }

    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public void onEventMainThread(SearchUserEvent event) {
        // Results that arrive after detach are dropped.
        if (getActivity() == null) {
            return;
        }
        this.searchReq = event.req;
        ArrayList<SearchUserListVar.SearchUserItem> result = null;
        if (event.isSuccess()) {
            result = event.rsp.Variables.searchresult;
        }
        onLoadResult(event.isSuccess(), event.rsp != null && event.rsp.needLogin(), event.req.pageIndex, result, 1);
    }

    public void onEventMainThread(SubscribeUserEvent event) {
        // Closes the progress dialog for any subscribe event, even one about another user.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Acts only while attached and only for the user remembered by the last click.
        if (getActivity() != null && selectedUser != null && event.req.uid == selectedUser.uid) {
            // The logged-in user's own entry gets no toast and no state change.
            if (selectedUser.uid == LoginManager.getInstance().getUid()) {
                return;
            }
            if (event.isSuccess()) {
                // The "on" branch marks the user as followed (1); any other value marks them as
                // not followed (0).
                if (event.req.isSubscribe == "on") {
                    ToastUtil.makeText(getActivity(), R.string.attention_success,
                            R.drawable.pic_success, Toast.LENGTH_SHORT).show();
                    selectedUser.is_subscribe = 1;
                } else {
                    ToastUtil.makeText(getActivity(), R.string.attention_cancel_success,
                            R.drawable.pic_success, Toast.LENGTH_SHORT).show();
                    selectedUser.is_subscribe = 0;
                }
                // Redraws the row at the position remembered with the click.
                replaceItem(position, selectedUser);
            } else if (event.rsp != null && event.rsp.needLogin()) {
                // A login-required response opens the login screen with request code 1.
                startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
            } else if (event.rsp != null && event.rsp.Message != null && event.rsp.Message.messagestr != null) {
                ToastUtil.makeText(getActivity(), event.rsp.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(getActivity(), R.string.attention_failed,
                        R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
