/*
 * Carries the account together with a LoginManager, which is passed in as status.
 */
package com.duowan.login;

/**
 * Posted on the default EventBus whenever the login state or the saved accounts change.
 */
public class LoginEvent {
    /** The current account after the change; an empty account (uid 0) when logged out. */
    public final Account account;
    public final LoginManager status;

    public LoginEvent(Account account, LoginManager status) {
        this.account = account;
        this.status = status;
    }
}
