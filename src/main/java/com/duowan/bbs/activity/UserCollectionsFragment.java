/*
 * Lists the user's collected threads through BaseRecyclerViewFragment paging, and lets the user
 * open one or remove it from the collection. Page requests go to ForumApi and come back as
 * CollectionListEvent, which is forwarded to onLoadResult. A click or long click records the row's
 * position and item. The long-click popup sends removeFavorite, and the FavorEvent answer removes
 * that row or reports the failure.
 */
package com.duowan.bbs.activity;

import android.widget.PopupWindow;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.CollectionsAdapter;
import com.duowan.bbs.comm.GetUserCollectionsVar;
import com.duowan.bbs.event.CollectionListEvent;
import com.duowan.bbs.event.FavorEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;

import java.util.ArrayList;

public class UserCollectionsFragment extends BaseRecyclerViewFragment {
    private ProgressDialogFragment progressDialog;

    /**
     * Position and item of the last clicked row. FavorEvent compares the response against
     * selectedItem.tid.
     */
    private int selectedPosition;
    private GetUserCollectionsVar.CollectionItem selectedItem;

    /**
     * Taken from perpage of the last successful response; 0 until then.
     */
    private int pageSize;

    public static UserCollectionsFragment newInstance() {
        return new UserCollectionsFragment();
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new CollectionsAdapter(getActivity(), new CollectionsAdapter.CollectionActionListener() {
            @Override
            public void onCollectionClick(int position, GetUserCollectionsVar.CollectionItem item) {
                selectedPosition = position;
                selectedItem = item;
                ThreadActivity.start(getActivity(), item.tid);
            }

            @Override
            public void onCollectionLongClick(int position, GetUserCollectionsVar.CollectionItem item) {
                selectedPosition = position;
                selectedItem = item;
                showCancelDialog();
            }
        });
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        ForumApi.fetchCollections(0, page, fromCache);
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    public void onEventMainThread(CollectionListEvent event) {
        if (getActivity() == null) return;

        ArrayList<GetUserCollectionsVar.CollectionItem> list = null;
        // A failed request passes a null list. A response that asks for login is flagged
        // separately.
        if (event.isSuccess()) {
            list = event.response.Variables.list;
            pageSize = event.response.Variables.perpage;
        }

        onLoadResult(event.isSuccess(), event.response != null && event.response.needLogin(), event.request.pageIndex, list, 1);
    }

    public void onEventMainThread(FavorEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        if (getActivity() == null) return;

        if (event.isSuccess()) {
            // A successful add reloads the list. A successful removal only removes the row
            // selected here, matched by thread id.
            if (event.req.favor) {
                loadData(0, false);
            } else if (event.req.tid == selectedItem.tid) {
                removeItem(selectedPosition);
            }
        } else {
            if (!event.req.favor && event.req.tid == selectedItem.tid) {
                // Opens login with request code 1 when the server asks for it. Otherwise it
                // prefers the server message, then a generic message when a transport error
                // exists.
                if (event.response != null && event.response.needLogin()) {
                    startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
                } else if (event.response != null && event.response.Message != null && event.response.Message.messagestr != null) {
                    ToastUtil.makeText(getActivity(),
                            event.response.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                } else if (event.error != null) {
                    ToastUtil.makeText(getActivity(),
                            "取消收藏失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showCancelDialog() {
        new DeletePopup(getActivity(), getString(R.string.cancel_favour), new DeletePopup.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                // The progress dialog is dismissed by the next FavorEvent, whether it succeeded or
                // not.
                progressDialog = ProgressDialogFragment.newInstance();
                progressDialog.show(getActivity());
                ForumApi.removeFavorite(selectedItem.tid, false);
            }
        }, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        }).show();
    }
}
