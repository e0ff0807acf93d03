/*
 * Drives AccountManagerActivity over a fresh LoginManager holding two accounts and checks
 * switching, removing and logging out. setUp saves bob then alice, so alice is current and listed
 * first, then builds the screen and keeps its list of rows. Switching needs a confirm in a popup;
 * removal goes through an edit mode toggled by the same button; logging out keeps the saved
 * accounts.
 */
package com.duowan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.TestServers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {
    private LoginManager manager;
    private AccountManagerActivity screen;
    private LinearLayout rows;

    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    /** Two accounts logged in one after the other: bob, then alice (current, listed first). */
    @Before
    public void setUp() throws Exception {
        manager = TestServers.freshLogin();
        // Save order matters: the account saved last becomes current and takes the first row.
        manager.saveAccount(new Account(2, "bob", "auth=b; saltkey=b", 10002, "udb=b;"));
        manager.saveAccount(new Account(1, "alice", "auth=a; saltkey=a", 10001, "udb=a;"));
        screen = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        rows = screen.findViewById(R.id.ll_account);
    }

    private String nickname(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_nickname)).getText().toString();
    }

    @Test
    public void switchesToAnotherAccountAfterConfirming() {
        assertEquals(2, rows.getChildCount());
        assertEquals("alice", nickname(0));
        assertTrue(rows.getChildAt(0).findViewById(R.id.iv_current).isSelected());
        rows.getChildAt(1).performClick();
        // Clicking a row only opens a confirm popup; the switch happens on its confirm button,
        // after which the screen closes.
        shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_confirm).performClick();
        assertEquals(2, manager.getUid());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removesMarkedAccountsAndLogsOutWhenTheCurrentOneGoes() {
        // The first click enters edit mode, the row click marks bob, and the second click removes
        // the marked rows.
        screen.findViewById(R.id.tv_edit).performClick();
        rows.getChildAt(1).performClick();
        screen.findViewById(R.id.tv_edit).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("alice", nickname(0));
        // Removing an account that is not current leaves alice logged in.
        assertEquals(1, manager.getUid());

        screen.findViewById(R.id.tv_edit).performClick();
        rows.getChildAt(0).performClick();
        // Removing the current and last account logs out, empties the list and opens
        // LoginActivity.
        screen.findViewById(R.id.tv_edit).performClick();
        assertFalse(manager.isLoggedIn());
        assertTrue(manager.getAccounts().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutKeepsTheAccountsAndOpensLogin() {
        screen.findViewById(R.id.ll_logout).performClick();
        assertFalse(manager.isLoggedIn());
        // Logging out keeps both saved accounts and opens LoginActivity.
        assertEquals(2, manager.getAccounts().size());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
