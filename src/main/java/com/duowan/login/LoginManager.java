/*
 * Keeps the signed-in account and the list of saved accounts in the "login_accounts" preferences,
 * stored as Gson JSON plus the current uid, and rebuilds both in the private constructor when the
 * singleton is first used. Every mutator (saveAccount, switchAccount, removeAccounts, logout)
 * edits the in-memory state and then calls changed. changed writes the preferences synchronously,
 * re-applies the cookies and then posts a LoginEvent, in that order. applyCookies relies on the
 * default CookieHandler being a java.net.CookieManager, which the constructor installs when none
 * is set.
 */
package com.duowan.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.api.ApiUrls;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.config.ApiConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;

import de.greenrobot.event.EventBus;

/**
 * Holds the current account and the saved ones, kept in SharedPreferences. Every change is posted
 * as a LoginEvent. The forum login cookies of the current account are put into the process-wide
 * cookie store for the forum and games hosts, which is where HttpURLConnection takes cookies from,
 * and into the web views' cookie store for the same hosts.
 */
public class LoginManager {

    private static LoginManager instance;

    /**
     * Synchronized so two threads asking at once never build two managers, each reading the
     * preferences and rewriting the cookie stores.
     */
    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private final SharedPreferences prefs;
    private ArrayList<Account> accounts;
    private Account account;

    /**
     * Order matters here: accounts must be loaded before find looks up the stored uid, and the
     * default handler must be installed before applyCookies, which otherwise returns before adding
     * the current account's cookies. changed stores getUid, which is 0 when logged out, so that is
     * the uid find receives on the next start after a logout.
     */
    private LoginManager() {
        prefs = AppContext.getInstance().getSharedPreferences("login_accounts", Context.MODE_PRIVATE);
        accounts = new Gson().fromJson(prefs.getString("accounts", "[]"), new TypeToken<ArrayList<Account>>() {
        }.getType());
        account = find(prefs.getInt("current_uid", 0));
        if (CookieHandler.getDefault() == null) {
            // A null store makes CookieManager use its own in-memory store, and ACCEPT_ALL keeps
            // cookies from any host the app talks to.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        applyCookies();
    }

    public boolean isLoggedIn() {
        return account != null;
    }

    public int getUid() {
        return account != null ? account.getUid() : 0;
    }

    public String getNickname() {
        return account != null ? account.getNickname() : null;
    }

    /**
     * A copy, so callers cannot add or remove saved accounts without going through changed.
     */
    public ArrayList<Account> getAccounts() {
        return new ArrayList<Account>(accounts);
    }

    public int getVersionCode() {
        return AppContext.getVersionCode();
    }

    /**
     * Makes the account current and keeps it in the saved list, replacing the one with its uid.
     */
    public void saveAccount(Account newAccount) {
        Account old = find(newAccount.getUid());
        if (old != null) {
            accounts.remove(old);
        }
        // Index 0 keeps the most recently used account first, e.g. saving uid 7 when the list
        // holds uids [5, 7, 9] gives [7, 5, 9].
        accounts.add(0, newAccount);
        account = newAccount;
        changed();
    }

    public void switchAccount(Account other) {
        saveAccount(other);
    }

    public void removeAccounts(HashSet<Integer> uids) {
        // Walks backwards so removing index i never shifts the entries still to be checked. The
        // current account field is not touched, even when its uid is in the set.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (uids.contains(accounts.get(i).getUid())) {
                accounts.remove(i);
            }
        }
        changed();
    }

    public void logout() {
        account = null;
        changed();
    }

    private Account find(int uid) {
        for (Account a : accounts) {
            if (a.getUid() == uid) {
                return a;
            }
        }
        return null;
    }

    private void changed() {
        // commit writes before returning, so a process killed right after a change still finds the
        // new list and uid.
        prefs.edit().putString("accounts", new Gson().toJson(accounts)).putInt("current_uid", getUid()).commit();
        applyCookies();
        // Subscribers never receive null: a logged-out state is posted as an Account with uid 0
        // and null fields.
        EventBus.getDefault().post(new LoginEvent(account != null ? account : new Account(0, null, null, 0, null), this));
    }

    /**
     * Drops the forum login cookies of every host and puts in those of the current account, e.g.
     * "auth=abc; saltkey=xyz" becomes the cookies auth and saltkey for each host, path "/". The web
     * views' store gets the same.
     */
    private void applyCookies() {
        String[] urls = {ApiConfig.baseUrl, ApiUrls.gameBaseUrl, ApiUrls.appsBaseUrl};
        android.webkit.CookieManager web = android.webkit.CookieManager.getInstance();
        for (String url : urls) {
            // This expiry runs before the handler check below, so the web views lose the old login
            // even when no java.net.CookieManager is installed.
            web.setCookie(url, "auth=; Max-Age=0; path=/");
            web.setCookie(url, "saltkey=; Max-Age=0; path=/");
        }
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            return;
        }
        CookieStore store = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        // Iterates over a copy because the store is changed inside the loop. Every auth and
        // saltkey cookie the store lists is dropped, not only those of the three hosts.
        for (HttpCookie cookie : new ArrayList<HttpCookie>(store.getCookies())) {
            if (cookie.getName().equals("auth") || cookie.getName().equals("saltkey")) {
                store.remove(null, cookie);
            }
        }
        if (account == null || account.getCookie() == null) {
            return;
        }
        for (String url : urls) {
            // Each pair is split at its first '=', so " k=a=b" gives name k and value a=b after
            // trimming. A pair with no '=' (eq -1) or with an empty name (eq 0) is skipped.
            for (String pair : account.getCookie().split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    HttpCookie cookie = new HttpCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    cookie.setPath("/");
                    // Version 0 makes the cookie go out as a plain name=value pair rather than in
                    // the quoted version 1 form that HttpCookie uses by default.
                    cookie.setVersion(0);
                    store.add(URI.create(url), cookie);
                    web.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path=/");
                }
            }
        }
    }
}
