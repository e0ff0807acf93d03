/*
 * Test helper for one seeded user. logIn opens a server session and saves, as the current account,
 * an account whose cookie carries that session's auth and saltkey. record reads the user's current
 * state on the games server for assertions.
 */
package com.duowan;

import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.Account;
import com.google.gson.JsonObject;

import server.Sessions;

/**
 * ivan (uid 9, yyuid 10009): a user of the seed whose games record only the tests of the games-side
 * profile, messages, notification and share screens change.
 */
public final class GamesTestUser {
    public static final long YYUID = 10009;

    private GamesTestUser() {
    }

    /** Logs ivan in with a session the games server holds. */
    public static void logIn() throws Exception {
        Sessions.Session s = Sessions.open(9, YYUID);
        TestServers.freshLogin().saveAccount(new Account(9, "ivan", AvatarUrls.buildAuthKey(s.auth, s.saltkey), YYUID, ""));
    }

    /** ivan's record on the games server now. */
    public static JsonObject record() {
        return TestServers.SERVERS.games.userRecord(YYUID);
    }
}
