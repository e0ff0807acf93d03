/*
 * Keeps the signed-in account's blocked users as one JSON array string in AppSettings and shows it
 * as a single list. getBlacklist reads and parses that string, while add and remove read it,
 * change it and write the whole array back. loadData hands the parsed list straight to
 * onLoadResult, with no request. Every call rebuilds the key from the current login uid, so each
 * read or write reaches whichever account is signed in at that moment.
 */
package com.duowan.bbs.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.BaseListAdapter;
import com.duowan.bbs.adapter.FriendAdapter;
import com.duowan.bbs.comm.GetFriendVar.FriendItem;
import com.duowan.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 黑名单: the users whose messages the signed-in user shielded (chat settings → shield messages),
 * kept per account in AppSettings. A tap on a row asks, then takes the user off the list; the
 * messages centre hides the conversations of the users on it.
 */
public class BlacklistFragment extends BaseRecyclerViewFragment<FriendItem> {

    public static BlacklistFragment newInstance() {
        return new BlacklistFragment();
    }

    @Override
    public BaseListAdapter createAdapter() {
        return new FriendAdapter(getActivity(), new FriendAdapter.FriendSelectListener() {
            @Override
            public void onFriendSelected(final FriendItem item) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.blacklist_remove_confirm, item.username))
                        .setPositiveButton(R.string.msg_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storage is changed first, then loadData rereads it, so the shown
                                // list drops the row only after the write is done.
                                remove(item.uid);
                                loadData(0, false);
                            }
                        })
                        .setNegativeButton(R.string.msg_cancel, null)
                        .show();
            }
        });
    }

    @Override
    public int getPageSize() {
        // Every entry arrives in one call, so paging has no second page to ask for.
        return Integer.MAX_VALUE;
    }

    @Override
    public void loadData(int page, boolean fromCache) {
        onLoadResult(true, false, 0, getBlacklist(), 1);
    }

    /**
     * Never returns null: a missing or empty string, or JSON that Gson parses to null, gives a new
     * empty list that the caller may change.
     */
    public static ArrayList<FriendItem> getBlacklist() {
        String json = AppSettings.getString(getKey());
        ArrayList<FriendItem> list = TextUtils.isEmpty(json) ? null
                : new Gson().<ArrayList<FriendItem>>fromJson(json, new TypeToken<ArrayList<FriendItem>>() {
                }.getType());
        return list == null ? new ArrayList<FriendItem>() : list;
    }

    public static boolean contains(int uid) {
        for (FriendItem each : getBlacklist()) {
            if (each.uid == uid) {
                return true;
            }
        }
        return false;
    }

    public static void add(int uid, String username) {
        // Uids of zero or less are ignored, and a uid already present is not added twice. contains
        // and getBlacklist each parse the stored string, so storage is read twice before the one
        // write.
        if (uid > 0 && !contains(uid)) {
            ArrayList<FriendItem> list = getBlacklist();
            FriendItem item = new FriendItem();
            item.uid = uid;
            item.username = username;
            list.add(item);
            AppSettings.putString(getKey(), new Gson().toJson(list));
        }
    }

    public static void remove(int uid) {
        ArrayList<FriendItem> list = getBlacklist();
        // Walks from the end so removing index i leaves the indices still to visit unchanged.
        // Every entry with the uid is dropped, duplicates included.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).uid == uid) {
                list.remove(i);
            }
        }
        // The list is written back even when no entry matched.
        AppSettings.putString(getKey(), new Gson().toJson(list));
    }

    private static String getKey() {
        // With login uid 1234 the key is "bbs_blacklist_1234". A different account reads and
        // writes a separate list.
        return "bbs_blacklist_" + LoginManager.getInstance().getUid();
    }
}
