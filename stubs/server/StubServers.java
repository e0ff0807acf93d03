/*
 * Starts the stand-ins for the servers the app talks to, on 127.0.0.1: the forum server (with the
 * sign-in service) and the games/apps server. Arguments: the forum port and the games port (0 = any
 * free port). Prints the values for the app's host settings.
 */
package server;

public final class StubServers {
    public final ForumServer forum = new ForumServer();
    public final GamesServer games = new GamesServer();

    public StubServers start(int forumPort, int gamesPort) throws Exception {
        forum.start(forumPort);
        games.start(gamesPort);
        return this;
    }

    /** Points the app's host settings at these servers. */
    public void useInApp() {
        System.setProperty("dwegame.forum.host", forum.authority());
        System.setProperty("dwegame.login.host", forum.authority());
        System.setProperty("dwegame.games.host", games.authority());
    }

    public void stop() {
        forum.stop();
        games.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers().start(
                args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Ddwegame.forum.host=" + servers.forum.authority()
                + " -Ddwegame.login.host=" + servers.forum.authority()
                + " -Ddwegame.games.host=" + servers.games.authority());
    }
}
