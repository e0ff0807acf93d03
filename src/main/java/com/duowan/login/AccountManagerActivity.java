/*
 * Lists the stored accounts and lets the user switch to another one through a confirm popup,
 * delete several in an edit mode, add one, or log out. Every screen change goes through
 * refreshAccountList, which rebuilds the rows from accounts, editMode and selectedIds. selectedIds
 * serves both modes: outside edit mode it holds the highlighted account, normally the logged-in
 * one, and inside edit mode it holds the accounts marked for deletion. The account list is
 * reloaded from LoginIntents on start, on each LoginEvent and after deletions. Login screens are
 * launched for a result, and that result decides whether this activity finishes.
 */
package com.duowan.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.bbs.activity.BaseFragmentActivity;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.thirdparty.LoginUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

public class AccountManagerActivity extends BaseFragmentActivity implements View.OnClickListener, PopupWindow.OnDismissListener {
    private LayoutInflater inflater;
    private TextView editButton;
    private View addAccountView;
    private View logoutView;
    private LinearLayout accountContainer;
    private View popupView;
    private PopupWindow popupWindow;

    /**
     * Outside edit mode this holds one uid, the highlighted row; in edit mode it holds zero or
     * more uids marked for deletion.
     */
    private HashSet<Integer> selectedIds = new HashSet<Integer>();
    /**
     * Snapshot taken from LoginIntents; a null value is drawn as an empty list by
     * refreshAccountList.
     */
    private ArrayList<Account> accounts;
    /**
     * True while rows show delete marks; the edit button then acts as the delete command.
     */
    private boolean editMode;

    public static Intent createIntent(Context context) {
        return new Intent(context, AccountManagerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        inflater = LayoutInflater.from(this);

        editButton = (TextView) findViewById(R.id.tv_edit);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_edit).setOnClickListener(this);
        addAccountView = findViewById(R.id.rl_account_add);
        addAccountView.setOnClickListener(this);
        logoutView = findViewById(R.id.ll_logout);
        logoutView.setOnClickListener(this);

        accountContainer = (LinearLayout) findViewById(R.id.ll_account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 follows a logout, either from the logout row or from deleting the current
        // account; whatever the login screen returns is passed on and this screen closes.
        if (requestCode == 1) {
            setResult(resultCode, data);
            finish();
        }
        // Request 2 follows add-account; only a valid returned account closes this screen, so
        // backing out of login keeps the list open.
        if (requestCode == 2) {
            Account account = LoginUtils.fromIntent(data);
            if (account == null || !account.isValid()) {
                return;
            }
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the subscription exists only between start and stop
        // and is not registered twice.
        EventBus.getDefault().register(this);

        accounts = LoginIntents.getInstance().getAccounts();
        // The highlight is reset to the logged-in uid only when no choice is pending; while
        // editing or while the switch popup is open, the user's marks survive leaving and
        // returning to the screen.
        if (!editMode && (popupWindow == null || !popupWindow.isShowing())) {
            selectedIds.clear();
            selectedIds.add(LoginManager.getInstance().getUid());
        }
        refreshAccountList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Invoked by EventBus on the main thread for each posted LoginEvent; it highlights the event's
     * account rather than reading LoginManager.
     */
    public void onEventMainThread(LoginEvent loginEvent) {
        accounts = LoginIntents.getInstance().getAccounts();
        if (!editMode && (popupWindow == null || !popupWindow.isShowing())) {
            selectedIds.clear();
            selectedIds.add(loginEvent.account.getUid());
        }
        refreshAccountList();
    }

    // The zero-padded uid is split into path segments: 000/00/00/00_avatar_<size>.jpg
    private String buildAvatarUrl(int uid, String size) {
        // Anything other than small, middle or big (case-insensitive), including null or
        // whitespace, falls back to small.
        if (isBlank(size) || !(size.equalsIgnoreCase("small") || size.equalsIgnoreCase("middle") || size.equalsIgnoreCase("big")))
            size = "small";

        // Pads to nine digits: uid 12345 gives 000012345, which is cut into
        // 000/01/23/45_avatar_<size>.jpg.
        String uidStr = String.format("%09d", uid);
        String part1 = uidStr.substring(0, 3);
        String part2 = uidStr.substring(3, 5);
        String part3 = uidStr.substring(5, 7);
        String part4 = uidStr.substring(7, 9) + "_avatar_" + size + ".jpg";

        StringBuilder sb = new StringBuilder();
        sb.append("http://avatar.bbs.example/").append(part1).append("/").append(part2).append("/")
                .append(part3).append("/").append(part4);
        return sb.toString();
    }

    /**
     * Only space, tab, CR and LF count as blank; any other character, including other whitespace,
     * makes the string non-blank.
     */
    private boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            char char1 = str.charAt(i);
            if (char1 != ' ' && char1 != '\t' && char1 != '\r' && char1 != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every row from scratch, so it must run after any change to accounts, editMode or
     * selectedIds. Add-account is hidden while editing, and logout appears only outside edit mode
     * when someone is logged in.
     */
    private void refreshAccountList() {
        editButton.setText(getString(editMode ? R.string.account_manager_delete : R.string.account_manager_edit));
        addAccountView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        logoutView.setVisibility(!editMode && LoginManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);

        accountContainer.removeAllViews();
        int duoWanAccountCount = accounts != null ? accounts.size() : 0;
        for (int i = 0; i < duoWanAccountCount; i++) {
            addAccountItem(accounts.get(i), accountContainer, i, duoWanAccountCount);
        }
    }

    /**
     * position and duoWanAccountCount are used only for the divider: in edit mode the last row has
     * none.
     */
    private void addAccountItem(Account account, ViewGroup viewParent, int position, int duoWanAccountCount) {
        View itemView = inflater.inflate(R.layout.account_manager_item_view, viewParent, false);
        SimpleDraweeView iv_avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
        iv_avatar.setImageURI(Uri.parse(AvatarUrls.getAvatarUrl(account.getUid(), "middle")));
        TextView tv_nickname = (TextView) itemView.findViewById(R.id.tv_nickname);
        tv_nickname.setText(account.getNickname());
        ImageView iv_delete = (ImageView) itemView.findViewById(R.id.iv_edit);
        iv_delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The delete mark appears only in edit mode and is selected for marked uids; the
        // current-account check below is its normal-mode counterpart.
        iv_delete.setSelected(editMode && selectedIds.contains(account.getUid()));
        View iv_choose = itemView.findViewById(R.id.iv_current);
        iv_choose.setVisibility(editMode ? View.GONE : View.VISIBLE);
        iv_choose.setSelected(!editMode && selectedIds.contains(account.getUid()));
        itemView.findViewById(R.id.divider).setVisibility(editMode && position == duoWanAccountCount - 1 ? View.GONE : View.VISIBLE);

        // onClick reads the account back from this tag and recognises the row by the id
        // ll_account_item, so the row layout's root must carry that id.
        itemView.setTag(account);
        itemView.setOnClickListener(this);
        viewParent.addView(itemView);
    }

    /**
     * Creates the full-screen switch-confirm popup on first use and afterwards shows or hides it.
     * Its dismiss listener is this activity, so every close runs onDismiss.
     */
    private void togglePopup() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
            }
        } else {
            popupView = inflater.inflate(R.layout.popup_switch_account, null, false);
            // Clicks on the popup root reach onClick, where the fl_popup id closes the popup.
            popupView.setOnClickListener(this);
            popupView.findViewById(R.id.tv_confirm).setOnClickListener(this);
            popupView.findViewById(R.id.tv_cancel).setOnClickListener(this);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setOnDismissListener(this);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.login_popup_bg)));
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first, dropping all marks and re-highlighting the logged-in uid;
        // only a second back closes the screen.
        if (editMode) {
            editMode = false;
            selectedIds.clear();
            selectedIds.add(LoginManager.getInstance().getUid());
            refreshAccountList();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_edit) {
            // In edit mode the button deletes: marked accounts are removed, and if the logged-in
            // one is among them the user is logged out and sent to login as request 1.
            if (editMode) {
                if (selectedIds.size() > 0) {
                    LoginIntents.getInstance().removeAccounts(selectedIds);
                    accounts = LoginIntents.getInstance().getAccounts();
                    if (selectedIds.contains(LoginManager.getInstance().getUid())) {
                        LoginIntents.getInstance().logout();
                        startActivityForResult(LoginIntents.createLoginIntent(this), 1);
                    }
                }
                // Whether or not anything was deleted, edit mode ends with only the current uid
                // highlighted.
                editMode = false;
                selectedIds.clear();
                selectedIds.add(LoginManager.getInstance().getUid());
                refreshAccountList();
            } else {
                editMode = true;
                // Edit mode starts with nothing marked, so pressing delete straight away removes
                // nothing.
                selectedIds.clear();
            refreshAccountList();
            }
        } else if (id == R.id.ll_account_item) {
            int uid = ((Account) v.getTag()).getUid();
            if (editMode) {
                // add returns false when the uid is already present, so a second tap on a row
                // unmarks it.
                boolean isExist = !selectedIds.add(uid);
                if (isExist) {
                    selectedIds.remove(uid);
                }
                refreshAccountList();
            } else {
                // Tapping the current account does nothing; another account becomes the sole
                // highlight and the confirm popup opens.
                if (uid != LoginManager.getInstance().getUid()) {
                    selectedIds.clear();
                    selectedIds.add(uid);
                    refreshAccountList();
                    togglePopup();
                }
            }
        } else if (id == R.id.rl_account_add) {
            startActivityForResult(LoginIntents.createLoginIntent(this), 2);
        } else if (id == R.id.ll_logout) {
            LoginIntents.getInstance().logout();
            startActivityForResult(LoginIntents.createLoginIntent(this), 1);
        } else if (id == R.id.tv_confirm) {
            // Switches only when exactly one uid is highlighted and it is still in accounts. The
            // popup opens only outside edit mode, so onBackPressed then closes the screen, and
            // togglePopup below hides the popup in every case.
            if (selectedIds.size() == 1) {
                int uid = selectedIds.iterator().next();
                if (accounts != null)
                    for (int i = 0; i < accounts.size(); i++) {
                        Account account = accounts.get(i);
                        if (account.getUid() == uid) {
                            LoginIntents.getInstance().switchAccount(account);
                            onBackPressed();
                            break;
                        }
                    }
            }
            togglePopup();
        } else if (id == R.id.fl_popup || id == R.id.tv_cancel) {
            togglePopup();
        }
    }

    @Override
    public void onDismiss() {
        if (!editMode) {
            selectedIds.clear();
            selectedIds.add(LoginManager.getInstance().getUid());
            refreshAccountList();
        }
    }
}
