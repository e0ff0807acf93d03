/*
 * Lists thread search results on top of BaseRecyclerViewFragment. search sends a request for page
 * 0 through ForumApi. The answer arrives as a SearchThreadEvent, whose handler stores the request
 * so later loadData calls page with the same keyword. The handler also passes that keyword to the
 * adapter before handing over the results.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.SearchThreadAdapter;
import com.duowan.bbs.comm.SearchReq;
import com.duowan.bbs.event.SearchThreadEvent;
import com.duowan.bbs.request.ForumApi;

import java.util.ArrayList;

public class SearchThreadFragment extends BaseRecyclerViewFragment {
    private SearchReq searchReq;

    public static SearchThreadFragment newInstance() {
        return new SearchThreadFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setState(2);
    }

    @Override
    public int getPageSize() {
        return 0;
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new SearchThreadAdapter(getActivity());
    }

    @Override
    public void loadData(int pageIndex, boolean fromCache) {
        // Before any event arrives, the keyword comes from the host SearchActivity; after that,
        // the last event's request supplies it.
        if (searchReq == null) {
            String keyword = ((SearchActivity) getActivity()).getKeyword();
            searchReq = new SearchReq(keyword, pageIndex, "yes");
        }
        // An empty keyword sends no request.
        if (!TextUtils.isEmpty(searchReq.keyword)) {
            ForumApi.searchThreads(searchReq.keyword, pageIndex, fromCache);
        }
    }


    public void search(String keyword) {
        hideKeyboard();
        // The keyboard is hidden even when an empty keyword makes the search a no-op.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        setState(1);
        // A new search always starts at page 0 with fromCache true.
        ForumApi.searchThreads(keyword, 0, true);
    }

    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public void onEventMainThread(SearchThreadEvent event) {
        // Events can arrive after the fragment is detached; they are dropped then.
        if (getActivity() == null) {
            return;
        }
        // Kept so that later pages reuse this request's keyword.
        this.searchReq = event.req;
        ArrayList result = null;
        if (event.isSuccess()) {
            result = event.rsp.Variables.searchresult;
        }
        ((SearchThreadAdapter) adapter).setKeyword(searchReq.keyword);
        // needLogin is only checked when a response exists.
        onLoadResult(event.isSuccess(), event.rsp != null && event.rsp.needLogin(), event.req.pageIndex, result, 1);
    }
}
