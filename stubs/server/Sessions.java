/*
 * Stand-in for the login state that the sign-in service, the forum server and the games server
 * share (none of them can be had here): one-time tickets the sign-in service issues for a YY uid,
 * and the forum sessions opened with them, carried by the cookies {@code auth} and {@code saltkey}.
 */
package server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps tickets and sessions in two process-wide concurrent maps that nothing ever empties on its
 * own, so a ticket passes checkTicket any number of times and a session lasts until close removes
 * it by its auth value.
 */
public final class Sessions {
    /** A logged-in forum user. */
    public static final class Session {
        public final int uid;
        public final long yyuid;
        public final String auth;
        public final String saltkey;

        Session(int uid, long yyuid, String auth, String saltkey) {
            this.uid = uid;
            this.yyuid = yyuid;
            this.auth = auth;
            this.saltkey = saltkey;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Long> tickets = new ConcurrentHashMap<>();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private Sessions() {}

    static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    /** A ticket the sign-in service hands to the logged-in client for the forum's token check. */
    public static String issueTicket(long yyuid) {
        String ticket = random() + random();
        tickets.put(ticket, yyuid);
        return ticket;
    }

    /** True when the sign-in service issued this ticket for this YY uid. */
    public static boolean checkTicket(long yyuid, String ticket) {
        Long owner = ticket == null ? null : tickets.get(ticket);
        return owner != null && owner == yyuid;
    }

    /** Opens a forum session for a user; its cookies go to the client. */
    public static Session open(int uid, long yyuid) {
        Session session = new Session(uid, yyuid, random() + random(), random());
        sessions.put(session.auth, session);
        return session;
    }

    /** The session the request's cookies carry, or null. */
    public static Session of(Map<String, String> cookies) {
        String auth = cookies.get("auth");
        Session session = auth == null ? null : sessions.get(auth);
        return session != null && session.saltkey.equals(cookies.get("saltkey")) ? session : null;
    }

    public static void close(Session session) {
        sessions.remove(session.auth);
    }
}
