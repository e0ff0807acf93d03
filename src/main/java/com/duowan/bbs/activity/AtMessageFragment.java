/*
 * Fills a recycler list with the adapter's sample rows and makes no request of any kind. The whole
 * list is delivered at once, as a single page.
 */
package com.duowan.bbs.activity;

import com.duowan.bbs.adapter.AtMessageAdapter;
import com.duowan.bbs.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @我的消息. The forum API has no call for mentions, so the list shows the adapter's sample rows
 * (AtMessageAdapter.getSampleCount()), which bind no item.
 */
public class AtMessageFragment extends BaseRecyclerViewFragment {

    public static AtMessageFragment newInstance() {
        return new AtMessageFragment();
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new AtMessageAdapter(getActivity());
    }

    @Override
    public int getPageSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        // The list holds getSampleCount() null items, one per sample row. It is built as an
        // ArrayList so it can be changed later.
        onLoadResult(true, false, 0, new ArrayList<Object>(Collections.nCopies(((AtMessageAdapter) adapter).getSampleCount(), null)), 1);
    }
}
