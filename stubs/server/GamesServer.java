/*
 * Stand-in for the games/apps server, which can't be had here: the hosts games.example and
 * apps.example of ApiUrls and the game portal of login.thirdparty.EgameApi all map to it. It answers
 * {@code /index.php?r=<controller>/<action>} (case-insensitive) in the envelope
 * {@code {"code":int,"msg":String,"data":...}}, code 0 = success, -1 = not logged in, -2 = bad
 * arguments: match list and games, update check, the games-side user record (registration, profile,
 * address, messages, daily tasks), news articles with their comments, replies and votes, and the
 * simple web pages the app opens (mall, tasks, orders, betted matches, event and match detail,
 * collections, article pages). The user is the forum session of the request's cookies. State lives
 * in memory, seeded from the "games" section of the data file.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class GamesServer extends StubHttp {
    private static final int EVENT_PAGE = 5;
    private static final int MESSAGE_PAGE = 10;
    private static final int COMMENT_PAGE = 5;
    private static final int REPLY_PAGE = 20;
    private static final int SHOWN_REPLIES = 3;
    private static final int HOT_MIN_VOTES = 3;
    private static final int HOT_MAX = 3;

    static class Game {
        int game_id;
        String name;
    }

    static class Player {
        int player_id;
        String name;
        String avatar;
    }

    static class Match {
        int match_id;
        String name;
        String state;
        String result;
        int begin_time;
        Player player1;
        Player player2;
    }

    static class Event {
        int event_id;
        int game_id;
        String name;
        String banner;
        List<Match> matches;
    }

    static class Bet {
        int match_id;
        int choice;
        int wanbi;
    }

    static class Order {
        int order_id;
        String item;
        int wanbi;
        String state;
        String time;
    }

    static class Collect {
        String title;
        String url;
    }

    static class Message {
        int msg_id;
        String title;
        String content;
        String logo;
        String link_text;
        String link_url;
        String create_time;
        int readed;
    }

    static class User {
        long yyuid;
        int uid;
        String username;
        String nickname;
        String slogan = "";
        String sex;
        String avatar = "";
        String qq = "";
        String yy = "";
        String phone = "";
        String consignee = "";
        String consignee_phone = "";
        String consignee_address = "";
        int wanbi;
        int deny_match_begin_msg;
        int deny_guess_result_msg;
        int deny_comment_reply_msg;
        List<Bet> bets = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<Collect> collects = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        int logins;
        String channel_id;
        /** Task name -> the last day ("yyyy-MM-dd") it was rewarded. */
        Map<String, String> taskDays = new HashMap<>();
        /** Task name -> how often it was reported done, rewarded or not. */
        Map<String, Integer> taskReports = new HashMap<>();
    }

    static class Task {
        String task;
        String name;
        int wanbi;
    }

    static class MallItem {
        int item_id;
        String name;
        int wanbi;
    }

    static class InviteCode {
        String code;
        int wanbi;
    }

    static class Version {
        int version_code;
        String version_name;
        String version_link;
        String text;
    }

    static class Article {
        String id;
        String channelId;
        String title;
        String author;
        String author_avatar;
        String digest;
        String content;
        long publishTime;
        String tagType;
        String showType;
        String pictureUrl;
        List<String> atlas;
        List<String> recommend;
    }

    static class CommentRec {
        String comment_id;
        String article_id;
        /** "0" for a top-level comment, else the top-level comment it hangs under. */
        String parent_id;
        int uid;
        String username;
        String contents;
        long created;
        /** Votes from before the seed; voters holds the ones cast here. */
        int votes;
        Set<String> voters = new HashSet<>();
        String urlKey;
    }

    private final List<Game> games;
    private final List<Event> events;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<Task> tasks;
    private final List<MallItem> mallItems;
    private final List<InviteCode> inviteCodes;
    private final List<Version> versions;
    private final List<Article> articles;
    private final List<CommentRec> comments;
    /** Forum users known from the data file: yyuid -> {uid, username}. */
    private final Map<Long, Object[]> forumUsers = new HashMap<>();
    /** Per article url (path and query): the content_key issued by comment/comment. */
    private final Map<String, String> contentKeys = new HashMap<>();
    /** PHPSESSIONID issued by comment/comment -> the article url it was issued for. */
    private final Map<String, String> pids = new HashMap<>();
    private final Map<String, String> sessionPids = new HashMap<>();
    private int nextCommentId;

    public GamesServer() {
        this(seed());
    }

    /** Seeds from a data file object with a "games" section (and the shared "forum" users, if any). */
    public GamesServer(JsonObject seed) {
        JsonObject data = seed.getAsJsonObject("games");
        games = GSON.fromJson(data.get("game_list"), new TypeToken<List<Game>>() {}.getType());
        events = GSON.fromJson(data.get("events"), new TypeToken<List<Event>>() {}.getType());
        List<User> seeded = GSON.fromJson(data.get("users"), new TypeToken<List<User>>() {}.getType());
        for (User user : seeded) users.put(user.yyuid, user);
        tasks = GSON.fromJson(data.get("tasks"), new TypeToken<List<Task>>() {}.getType());
        mallItems = GSON.fromJson(data.get("mall_items"), new TypeToken<List<MallItem>>() {}.getType());
        inviteCodes = GSON.fromJson(data.get("invite_codes"), new TypeToken<List<InviteCode>>() {}.getType());
        versions = GSON.fromJson(data.get("versions"), new TypeToken<List<Version>>() {}.getType());
        articles = GSON.fromJson(data.get("articles"), new TypeToken<List<Article>>() {}.getType());
        comments = GSON.fromJson(data.get("comments"), new TypeToken<List<CommentRec>>() {}.getType());
        for (CommentRec comment : comments) {
            comment.urlKey = articlePath(comment.article_id);
            nextCommentId = Math.max(nextCommentId, Integer.parseInt(comment.comment_id));
        }
        nextCommentId++;
        if (seed.has("forum")) findForumUsers(seed.get("forum"));
    }

    /** For tests: how many daily login reports (user/loginsuccessful) the user has sent. */
    public synchronized int logins(long yyuid) {
        User user = users.get(yyuid);
        return user == null ? 0 : user.logins;
    }

    /** For tests: a copy of the user's record (fields as in the data file, plus taskDays and taskReports), or null. */
    public synchronized JsonObject userRecord(long yyuid) {
        User user = users.get(yyuid);
        return user == null ? null : GSON.toJsonTree(user).getAsJsonObject();
    }

    private void findForumUsers(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) findForumUsers(item);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("yyuid") && object.has("uid") && object.has("username")
                    && object.get("uid").isJsonPrimitive() && object.get("username").isJsonPrimitive()) {
                forumUsers.put(object.get("yyuid").getAsLong(),
                        new Object[]{object.get("uid").getAsInt(), object.get("username").getAsString()});
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) findForumUsers(entry.getValue());
        }
    }

    @Override
    protected synchronized void handle(Call call) throws IOException {
        if (call.path.startsWith("/img/")) {
            image(call);
            return;
        }
        if (call.path.startsWith("/news/") && call.path.endsWith(".html")) {
            articlePage(call, call.path.substring(6, call.path.length() - 5));
            return;
        }
        String route = call.path.equals("/index.php") || call.path.equals("/")
                ? call.get("r", "").toLowerCase(Locale.ROOT) : "";
        switch (route) {
            case "event/getlist": eventList(call); break;
            case "event/getgamelist": call.json(ok(map("game_list", games))); break;
            case "vchannel/update": updateCheck(call); break;
            case "user/isregister": isRegister(call); break;
            case "user/checkinvitecode": checkInviteCode(call); break;
            case "user/registeruser": registerUser(call); break;
            case "user/getuserinfo": userInfo(call); break;
            case "user/modifyfieldinfo": modifyField(call); break;
            case "user/modifyconsigneeinfo": modifyConsignee(call); break;
            case "user/getmessagelist": messageList(call); break;
            case "user/readmessage": readMessage(call); break;
            case "user/loginsuccessful": loginSuccessful(call); break;
            case "user/sharesuccessful": taskDone(call, "share"); break;
            case "user/commentsuccessful": taskDone(call, "comment"); break;
            case "user/logout": logout(call); break;
            case "news/appcode": newsDetail(call); break;
            case "comment/comment": commentList(call); break;
            case "comment/reply": replyList(call); break;
            case "comment/support": vote(call); break;
            case "comment/add": addComment(call); break;
            case "mall/index": mallPage(call); break;
            case "user/tasklist": taskPage(call); break;
            case "user/exchangeorderlist": orderPage(call); break;
            case "match/bettedmatchlist": betPage(call); break;
            case "event/detail": eventPage(call); break;
            case "match/detail": matchPage(call); break;
            case "user/collect": collectPage(call); break;
            default: call.json(rsp(-2, "未知的接口", null));
        }
    }

    // ---- envelope and helpers

    private static Map<String, Object> rsp(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }

    private static Map<String, Object> ok(Object data) {
        return rsp(0, "ok", data);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** "http://<the host the client asked for>/". */
    private String base(Call call) {
        String host = call.exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? authority() : host) + "/";
    }

    /** Makes a data file path (relative to this server) absolute; absolute URLs and "" stay. */
    private String abs(Call call, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path == null ? "" : path;
        }
        return base(call) + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (Math.max(page, 1) - 1) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    /** The games-side user of the request's session; answers code -1 and returns null when there is none. */
    private User user(Call call) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        if (session == null) {
            call.json(rsp(-1, "请先登录", null));
            return null;
        }
        User user = users.get(session.yyuid);
        if (user == null) call.json(rsp(-1, "该账号还没有注册竞猜账号", null));
        return user;
    }

    private String forumName(long yyuid, int uid) {
        Object[] forumUser = forumUsers.get(yyuid);
        if (forumUser != null) return (String) forumUser[1];
        User user = users.get(yyuid);
        return user != null ? user.username : "用户" + uid;
    }

    // ---- matches

    private Match match(int matchId) {
        for (Event event : events) {
            for (Match match : event.matches) if (match.match_id == matchId) return match;
        }
        return null;
    }

    private Event eventOf(Match match) {
        for (Event event : events) if (event.matches.contains(match)) return event;
        return null;
    }

    private String gameName(int gameId) {
        for (Game game : games) if (game.game_id == gameId) return game.name;
        return "";
    }

    /** PENDING when no match has begun, ENDED when all have ended, ONGOING otherwise. */
    private static String eventState(Event event) {
        boolean allPending = true;
        boolean allEnded = true;
        for (Match match : event.matches) {
            allPending &= "PENDING".equals(match.state);
            allEnded &= "ENDED".equals(match.state);
        }
        return allEnded ? "ENDED" : allPending ? "PENDING" : "ONGOING";
    }

    private void eventList(Call call) throws IOException {
        int gameId = call.getInt("game_id", 0);
        int state = call.getInt("state", 0);
        int page = call.getInt("page", 1);
        String wanted = state == 1 ? "PENDING" : state == 2 ? "ONGOING" : state == 3 ? "ENDED" : null;
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if ((gameId == 0 || event.game_id == gameId) && (wanted == null || wanted.equals(eventState(event)))) {
                found.add(event);
            }
        }
        List<Object> list = new ArrayList<>();
        for (Event event : page(found, page, EVENT_PAGE)) list.add(eventJson(call, event));
        int hasMore = found.size() > Math.max(page, 1) * EVENT_PAGE ? 1 : 0;
        call.json(ok(map("hasMore", hasMore, "event_list", list)));
    }

    private Map<String, Object> eventJson(Call call, Event event) {
        List<Object> matches = new ArrayList<>();
        int begin = Integer.MAX_VALUE;
        for (Match match : event.matches) {
            matches.add(matchJson(call, match));
            begin = Math.min(begin, match.begin_time);
        }
        return map("event_id", event.event_id, "name", event.name, "game_name", gameName(event.game_id),
                "banner", abs(call, event.banner), "state", eventState(event),
                "begin_time", matches.isEmpty() ? 0 : begin, "match_list", matches);
    }

    private Map<String, Object> matchJson(Call call, Match match) {
        int guessUsers = 0;
        int guessWanbi = 0;
        for (User user : users.values()) {
            for (Bet bet : user.bets) {
                if (bet.match_id == match.match_id) {
                    guessUsers++;
                    guessWanbi += bet.wanbi;
                }
            }
        }
        return map("match_id", match.match_id, "name", match.name, "state", match.state, "result", match.result,
                "begin_time", match.begin_time, "guess_user_count", guessUsers, "guess_total_wanbi", guessWanbi,
                "player1", playerJson(call, match.player1), "player2", playerJson(call, match.player2));
    }

    private Map<String, Object> playerJson(Call call, Player player) {
        return map("player_id", player.player_id, "name", player.name, "avatar", abs(call, player.avatar));
    }

    private static boolean won(Bet bet, Match match) {
        return match != null && "ENDED".equals(match.state) && String.valueOf(bet.choice).equals(match.result);
    }

    // ---- update check

    private void updateCheck(Call call) throws IOException {
        int versionCode = call.getInt("version_code", 0);
        Version newest = null;
        for (Version version : versions) {
            if (newest == null || version.version_code > newest.version_code) newest = version;
        }
        if (newest == null || newest.version_code <= versionCode) {
            call.json(rsp(0, "已是最新版本", null));
        } else {
            call.json(rsp(0, "发现新版本", map("version_code", newest.version_code, "version_name", newest.version_name,
                    "version_link", abs(call, newest.version_link), "text", newest.text)));
        }
    }

    // ---- registration

    private void isRegister(Call call) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        long yyuid = call.getLong("yyuid", session != null ? session.yyuid : 0);
        if (yyuid <= 0) {
            call.json(rsp(-2, "缺少yyuid", null));
            return;
        }
        User user = users.get(yyuid);
        Object[] forumUser = forumUsers.get(yyuid);
        long uid = 0;
        String username = "";
        if (user != null) {
            uid = user.uid;
            username = user.username;
        } else if (forumUser != null) {
            uid = (Integer) forumUser[0];
            username = (String) forumUser[1];
        } else if (session != null && session.yyuid == yyuid) {
            uid = session.uid;
        }
        call.json(ok(map("dweg", user != null ? 1 : 0, "dwbbs", uid > 0 ? 1 : 0, "uid", uid, "username", username)));
    }

    private InviteCode inviteCode(String code) {
        for (InviteCode inviteCode : inviteCodes) if (inviteCode.code.equalsIgnoreCase(code)) return inviteCode;
        return null;
    }

    private void checkInviteCode(Call call) throws IOException {
        InviteCode inviteCode = inviteCode(call.get("invite_code", ""));
        if (inviteCode == null) {
            call.json(rsp(1, "邀请码无效", null));
        } else {
            call.json(ok(map("wanbi", inviteCode.wanbi)));
        }
    }

    private String nicknameError(String nickname, User self) {
        if (nickname.isEmpty()) return "昵称不能为空";
        if (nickname.length() > 16) return "昵称不能超过16个字";
        for (User user : users.values()) {
            if (user != self && nickname.equals(user.nickname)) return "昵称已被使用";
        }
        return null;
    }

    private void registerUser(Call call) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        if (session == null) {
            call.json(rsp(-1, "请先登录", null));
            return;
        }
        if (users.containsKey(session.yyuid)) {
            call.json(rsp(1, "该账号已注册", null));
            return;
        }
        String nickname = call.get("nickname", "").trim();
        String sex = call.get("sex", "");
        String code = call.get("invite_code", "");
        long bbsUid = call.getLong("bbs_uid", 0);
        String error = nicknameError(nickname, null);
        InviteCode inviteCode = code.isEmpty() ? null : inviteCode(code);
        if (error == null && !sex.equals("MALE") && !sex.equals("FEMALE")) error = "请选择性别";
        if (error == null && !code.isEmpty() && inviteCode == null) error = "邀请码无效";
        if (error == null && bbsUid > 0 && bbsUid != session.uid) error = "论坛账号不符";
        if (error != null) {
            call.json(rsp(-2, error, null));
            return;
        }
        User user = new User();
        user.yyuid = session.yyuid;
        user.uid = session.uid;
        user.username = forumUsers.containsKey(session.yyuid) ? (String) forumUsers.get(session.yyuid)[1] : nickname;
        user.nickname = nickname;
        user.sex = sex;
        user.yy = String.valueOf(session.yyuid);
        user.wanbi = inviteCode != null ? inviteCode.wanbi : 0;
        users.put(user.yyuid, user);
        call.json(ok(map("get_wanbi", user.wanbi, "wanbi", user.wanbi)));
    }

    // ---- the user record

    private int unread(User user) {
        int count = 0;
        for (Message message : user.messages) if (message.readed == 0) count++;
        return count;
    }

    private void userInfo(Call call) throws IOException {
        User user = user(call);
        if (user == null) return;
        int wins = 0;
        for (Bet bet : user.bets) if (won(bet, match(bet.match_id))) wins++;
        call.json(ok(map("user_info", map("nickname", user.nickname, "slogan", user.slogan, "sex", user.sex,
                "avatar", abs(call, user.avatar), "qq", user.qq, "yy", user.yy, "phone", user.phone,
                "consignee", user.consignee, "consignee_phone", user.consignee_phone,
                "consignee_address", user.consignee_address, "wanbi", user.wanbi,
                "guess_join_count", user.bets.size(), "guess_win_count", wins, "unread_msg_count", unread(user),
                "deny_match_begin_msg", user.deny_match_begin_msg, "deny_guess_result_msg", user.deny_guess_result_msg,
                "deny_comment_reply_msg", user.deny_comment_reply_msg))));
    }

    private void modifyField(Call call) throws IOException {
        User user = user(call);
        if (user == null) return;
        String name = call.get("field_name", "");
        String value = call.get("field_value", "").trim();
        String error = null;
        switch (name) {
            case "nickname":
                error = nicknameError(value, user);
                if (error == null) user.nickname = value;
                break;
            case "slogan":
                if (value.length() > 40) error = "签名不能超过40个字";
                else user.slogan = value;
                break;
            case "deny_match_begin_msg":
            case "deny_guess_result_msg":
            case "deny_comment_reply_msg":
                if (!value.equals("0") && !value.equals("1")) {
                    error = "参数错误";
                } else if (name.equals("deny_match_begin_msg")) {
                    user.deny_match_begin_msg = Integer.parseInt(value);
                } else if (name.equals("deny_guess_result_msg")) {
                    user.deny_guess_result_msg = Integer.parseInt(value);
                } else {
                    user.deny_comment_reply_msg = Integer.parseInt(value);
                }
                break;
            default:
                error = "不支持修改该字段";
        }
        call.json(error == null ? rsp(0, "修改成功", null) : rsp(-2, error, null));
    }

    private void modifyConsignee(Call call) throws IOException {
        User user = user(call);
        if (user == null) return;
        String consignee = call.get("consignee", "").trim();
        String phone = call.get("consignee_phone", "").trim();
        String address = call.get("consignee_address", "").trim();
        if (consignee.isEmpty() || phone.isEmpty() || address.isEmpty()) {
            call.json(rsp(-2, "请填写完整的收货信息", null));
        } else if (!phone.matches("[0-9+\\- ]{5,20}")) {
            call.json(rsp(-2, "手机号码格式不正确", null));
        } else {
            user.consignee = consignee;
            user.consignee_phone = phone;
            user.consignee_address = address;
            call.json(rsp(0, "修改成功", null));
        }
    }

    private void messageList(Call call) throws IOException {
        User user = user(call);
        if (user == null) return;
        List<Object> list = new ArrayList<>();
        for (Message message : page(user.messages, call.getInt("page", 1), MESSAGE_PAGE)) {
            list.add(map("msg_id", message.msg_id, "title", message.title, "content", message.content,
                    "logo", abs(call, message.logo), "link_text", message.link_text,
                    "link_url", abs(call, message.link_url), "create_time", message.create_time,
                    "readed", message.readed));
        }
        call.json(ok(map("msg_list", list)));
    }

    private void readMessage(Call call) throws IOException {
        User user = user(call);
        if (user == null) return;
        int msgId = call.getInt("msg_id", 0);
        for (Message message : user.messages) {
            if (message.msg_id == msgId) {
                message.readed = 1;
                call.json(ok(map("unread_msg_count", unread(user))));
                return;
            }
        }
        call.json(rsp(-2, "消息不存在", null));
    }

    /** Rewards a daily task once per day; returns the wanbi given (0 when already done today). */
    private int reward(User user, String taskName) {
        for (Task task : tasks) {
            if (task.task.equals(taskName) && !today().equals(user.taskDays.get(taskName))) {
                user.taskDays.put(taskName, today());
                user.wanbi += task.wanbi;
                return task.wanbi;
            }
        }
        return 0;
    }

    /** Ends the session the request's cookies name. */
    private void logout(Call call) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        if (session == null) {
            call.json(rsp(-1, "请先登录", null));
            return;
        }
        Sessions.close(session);
        call.json(rsp(0, "已退出", null));
    }

    private void loginSuccessful(Call call) throws IOException {
        User user = user(call);
        if (user == null) return;
        user.logins++;
        user.channel_id = call.get("channel_id", user.channel_id);
        int gained = reward(user, "login");
        call.json(ok(map("logins", user.logins, "get_wanbi", gained, "wanbi", user.wanbi)));
    }

    private void taskDone(Call call, String taskName) throws IOException {
        User user = user(call);
        if (user == null) return;
        user.taskReports.merge(taskName, 1, Integer::sum);
        int gained = reward(user, taskName);
        call.json(ok(map("get_wanbi", gained, "wanbi", user.wanbi)));
    }

    // ---- news and comments

    private static String articlePath(String articleId) {
        return "/news/" + articleId + ".html";
    }

    private Article article(String id) {
        for (Article article : articles) if (article.id.equals(id)) return article;
        return null;
    }

    /** The path and query of a URL: comments belong to it whatever host the client used. */
    private static String urlKey(String url) {
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            url = slash < 0 ? "/" : url.substring(slash);
        }
        return url.startsWith("/") ? url : "/" + url;
    }

    private int commentCount(String urlKey) {
        int count = 0;
        for (CommentRec comment : comments) if (comment.urlKey.equals(urlKey)) count++;
        return count;
    }

    private Map<String, Object> newsModel(Call call, Article article) {
        List<String> atlas = new ArrayList<>();
        for (String picture : article.atlas) atlas.add(abs(call, picture));
        return map("id", article.id, "channelId", article.channelId, "title", article.title, "author", article.author,
                "author_avatar", map("small_avatar", abs(call, article.author_avatar)),
                "comment", String.valueOf(commentCount(articlePath(article.id))), "tagType", article.tagType,
                "showType", article.showType, "pictureUrl", abs(call, article.pictureUrl), "digest", article.digest,
                "atlas", atlas, "articleUrl", abs(call, articlePath(article.id)));
    }

    private void newsDetail(Call call) throws IOException {
        Article article = article(call.get("article_id", ""));
        if (article == null) {
            call.json(rsp(-2, "文章不存在", null));
            return;
        }
        List<Object> recommend = new ArrayList<>();
        for (String id : article.recommend) {
            Article other = article(id);
            if (other != null) recommend.add(newsModel(call, other));
        }
        call.json(ok(map("article", map("title", article.title, "author", article.author,
                "author_avatar", map("small_avatar", abs(call, article.author_avatar)), "digest", article.digest,
                "content", article.content.replace("{base}", base(call)), "publishTime", article.publishTime,
                "url", abs(call, articlePath(article.id))), "recommend", recommend)));
    }

    /** The voter key: the user when logged in, else the page session. */
    private static String voter(Sessions.Session session, String pid) {
        return session != null ? "y" + session.yyuid : "p" + pid;
    }

    private int votes(CommentRec comment) {
        return comment.votes + comment.voters.size();
    }

    /** Replies of a top-level comment, newest first. */
    private List<CommentRec> replies(CommentRec top) {
        List<CommentRec> replies = new ArrayList<>();
        for (CommentRec comment : comments) {
            if (comment.urlKey.equals(top.urlKey) && comment.parent_id.equals(top.comment_id)) replies.add(comment);
        }
        replies.sort(NEWEST_FIRST);
        return replies;
    }

    private static final Comparator<CommentRec> NEWEST_FIRST = Comparator.comparingLong((CommentRec c) -> c.created)
            .thenComparingInt(c -> Integer.parseInt(c.comment_id)).reversed();

    private Map<String, Object> commentJson(Call call, CommentRec comment, String viewer, boolean withReplies) {
        List<Object> shown = new ArrayList<>();
        List<CommentRec> replies = comment.parent_id.equals("0") ? replies(comment) : new ArrayList<>();
        if (withReplies) {
            for (CommentRec reply : replies.subList(0, Math.min(SHOWN_REPLIES, replies.size()))) {
                shown.add(commentJson(call, reply, viewer, false));
            }
        }
        return map("comment_id", comment.comment_id, "comment_parent_id", comment.parent_id,
                "contents", comment.contents, "username", comment.username,
                "user_img_center", abs(call, "img/avatar-" + comment.uid + ".png"), "created", comment.created,
                "vote", votes(comment), "is_zan", viewer != null && comment.voters.contains(viewer) ? 1 : 0,
                "reply", shown, "comment_reply_total", replies.size());
    }

    private CommentRec comment(String urlKey, String id) {
        for (CommentRec comment : comments) {
            if (comment.urlKey.equals(urlKey) && comment.comment_id.equals(id)) return comment;
        }
        return null;
    }

    private void commentList(Call call) throws IOException {
        String url = call.get("url", "");
        if (url.isEmpty()) {
            call.json(rsp(-2, "缺少url", null));
            return;
        }
        String key = urlKey(url);
        Sessions.Session session = Sessions.of(call.cookies);
        String contentKey = contentKeys.computeIfAbsent(key, k -> Sessions.random());
        String pid = session == null ? null : sessionPids.get(session.auth + " " + key);
        if (pid == null) {
            pid = Sessions.random() + Sessions.random();
            pids.put(pid, key);
            if (session != null) sessionPids.put(session.auth + " " + key, pid);
        }
        String viewer = session != null ? voter(session, null) : null;
        List<CommentRec> top = new ArrayList<>();
        for (CommentRec comment : comments) {
            if (comment.urlKey.equals(key) && comment.parent_id.equals("0")) top.add(comment);
        }
        top.sort(NEWEST_FIRST);
        int page = call.getInt("p", 1);
        List<Object> hot = null;
        if (page <= 1) {
            List<CommentRec> byVotes = new ArrayList<>();
            for (CommentRec comment : top) if (votes(comment) >= HOT_MIN_VOTES) byVotes.add(comment);
            byVotes.sort(Comparator.comparingInt(this::votes).reversed());
            hot = new ArrayList<>();
            for (CommentRec comment : byVotes.subList(0, Math.min(HOT_MAX, byVotes.size()))) {
                hot.add(commentJson(call, comment, viewer, true));
            }
        }
        List<Object> list = new ArrayList<>();
        for (CommentRec comment : page(top, page, COMMENT_PAGE)) list.add(commentJson(call, comment, viewer, true));
        call.json(ok(map("info", map("content_key", contentKey, "PHPSESSIONID", pid,
                "total_num", commentCount(key), "com_num", top.size()), "hot", hot, "comment", list)));
    }

    private void replyList(Call call) throws IOException {
        String key = urlKey(call.get("url", ""));
        CommentRec parent = comment(key, call.get("parent_id", ""));
        if (parent == null) {
            call.json(rsp(-2, "评论不存在", null));
            return;
        }
        Sessions.Session session = Sessions.of(call.cookies);
        String viewer = session != null ? voter(session, null) : null;
        List<CommentRec> replies = replies(parent);
        String flagId = call.get("flag_id", "0");
        int from = 0;
        for (int i = 0; i < replies.size(); i++) {
            if (replies.get(i).comment_id.equals(flagId)) from = i + 1;
        }
        List<Object> list = new ArrayList<>();
        for (CommentRec reply : replies.subList(from, Math.min(replies.size(), from + REPLY_PAGE))) {
            list.add(commentJson(call, reply, viewer, false));
        }
        call.json(ok(map("parent", commentJson(call, parent, viewer, false), "reply", list)));
    }

    /** True when the PHPSESSIONID was issued by comment/comment for this article url. */
    private boolean pidValid(String key, String pid) {
        return pid != null && key.equals(pids.get(pid));
    }

    private void vote(Call call) throws IOException {
        String key = urlKey(call.get("url", ""));
        String pid = call.get("PID");
        if (!pidValid(key, pid)) {
            call.json(rsp(-2, "页面已过期，请刷新后再试", 0));
            return;
        }
        CommentRec comment = comment(key, call.get("cid", ""));
        if (comment == null) {
            call.json(rsp(-2, "评论不存在", 0));
            return;
        }
        if (!comment.voters.add(voter(Sessions.of(call.cookies), pid))) {
            call.json(rsp(1, "你已经赞过了", 0));
            return;
        }
        call.json(rsp(0, "点赞成功", 1));
    }

    private void addComment(Call call) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        if (session == null) {
            call.json(rsp(-1, "请先登录", null));
            return;
        }
        String key = urlKey(call.get("url", ""));
        String contentKey = call.get("key", "");
        if (!pidValid(key, call.get("PID")) || !contentKey.equals(contentKeys.get(key))) {
            call.json(rsp(-2, "页面已过期，请刷新后再试", null));
            return;
        }
        String text = call.get(contentKey, "").trim();
        if (text.isEmpty()) {
            call.json(rsp(-2, "评论内容不能为空", null));
            return;
        }
        if (text.length() > 500) {
            call.json(rsp(-2, "评论不能超过500字", null));
            return;
        }
        String parentId = call.get("parent_id", "0");
        String topId = "0";
        if (!parentId.equals("0")) {
            CommentRec replied = comment(key, parentId);
            if (replied == null) {
                call.json(rsp(-2, "回复的评论不存在", null));
                return;
            }
            topId = replied.parent_id.equals("0") ? replied.comment_id : replied.parent_id;
        }
        CommentRec comment = new CommentRec();
        comment.comment_id = String.valueOf(nextCommentId++);
        comment.parent_id = topId;
        comment.uid = session.uid;
        comment.username = forumName(session.yyuid, session.uid);
        comment.contents = text;
        comment.created = System.currentTimeMillis() / 1000;
        comment.urlKey = key;
        comments.add(comment);
        call.json(rsp(0, "评论成功", map("cid", comment.comment_id, "content", comment.contents,
                "username", comment.username)));
    }

    // ---- web pages

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void html(Call call, String title, String body) throws IOException {
        call.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>"
                + "<body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    /** The registered user of a page request, or null after a page that asks to log in. */
    private User pageUser(Call call, String title) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        User user = session == null ? null : users.get(session.yyuid);
        if (user == null) html(call, title, "<p>" + (session == null ? "请先登录" : "该账号还没有注册竞猜账号") + "</p>");
        return user;
    }

    private void mallPage(Call call) throws IOException {
        Sessions.Session session = Sessions.of(call.cookies);
        User user = session == null ? null : users.get(session.yyuid);
        StringBuilder body = new StringBuilder();
        if (user != null) body.append("<p>我的玩币：").append(user.wanbi).append("</p>");
        body.append("<ul>");
        for (MallItem item : mallItems) {
            body.append("<li>").append(esc(item.name)).append(" — ").append(item.wanbi).append("玩币</li>");
        }
        html(call, "玩币商城", body.append("</ul>").toString());
    }

    private void taskPage(Call call) throws IOException {
        User user = pageUser(call, "每日任务");
        if (user == null) return;
        StringBuilder body = new StringBuilder("<ul>");
        for (Task task : tasks) {
            boolean done = today().equals(user.taskDays.get(task.task));
            body.append("<li>").append(esc(task.name)).append(" +").append(task.wanbi).append("玩币 ")
                    .append(done ? "已完成" : "未完成").append("</li>");
        }
        html(call, "每日任务", body.append("</ul>").toString());
    }

    private void orderPage(Call call) throws IOException {
        User user = pageUser(call, "兑换记录");
        if (user == null) return;
        StringBuilder body = new StringBuilder(user.orders.isEmpty() ? "<p>暂无兑换记录</p>" : "<ul>");
        for (Order order : user.orders) {
            body.append("<li>").append(esc(order.item)).append(" ").append(order.wanbi).append("玩币 ")
                    .append(esc(order.state)).append(" ").append(esc(order.time)).append("</li>");
        }
        html(call, "兑换记录", body.append(user.orders.isEmpty() ? "" : "</ul>").toString());
    }

    private void betPage(Call call) throws IOException {
        User user = pageUser(call, "我的竞猜");
        if (user == null) return;
        StringBuilder body = new StringBuilder(user.bets.isEmpty() ? "<p>还没有竞猜</p>" : "<ul>");
        for (Bet bet : user.bets) {
            Match match = match(bet.match_id);
            if (match == null) continue;
            Player chosen = bet.choice == 1 ? match.player1 : match.player2;
            String outcome = !"ENDED".equals(match.state) ? "待定" : won(bet, match) ? "猜中" : "未猜中";
            body.append("<li><a href=\"").append(esc(base(call))).append("index.php?r=match/detail&amp;match_id=")
                    .append(match.match_id).append("\">").append(esc(match.name)).append("</a> 押").append(esc(chosen.name))
                    .append(" ").append(bet.wanbi).append("玩币 ").append(outcome).append("</li>");
        }
        html(call, "我的竞猜", body.append(user.bets.isEmpty() ? "" : "</ul>").toString());
    }

    private void eventPage(Call call) throws IOException {
        int eventId = call.getInt("event_id", 0);
        for (Event event : events) {
            if (event.event_id != eventId) continue;
            StringBuilder body = new StringBuilder("<p>").append(esc(gameName(event.game_id))).append("</p><ul>");
            for (Match match : event.matches) {
                body.append("<li><a href=\"").append(esc(base(call))).append("index.php?r=match/detail&amp;match_id=")
                        .append(match.match_id).append("\">").append(esc(match.name)).append("</a> ")
                        .append(esc(match.player1.name)).append(" VS ").append(esc(match.player2.name))
                        .append(" ").append(match.state).append("</li>");
            }
            html(call, event.name, body.append("</ul>").toString());
            return;
        }
        html(call, "赛事", "<p>赛事不存在</p>");
    }

    private void matchPage(Call call) throws IOException {
        Match match = match(call.getInt("match_id", 0));
        if (match == null) {
            html(call, "比赛", "<p>比赛不存在</p>");
            return;
        }
        Map<String, Object> json = matchJson(call, match);
        String winner = "1".equals(match.result) ? match.player1.name : "2".equals(match.result) ? match.player2.name : "";
        html(call, match.name, "<p>" + esc(eventOf(match).name) + "</p><p>" + esc(match.player1.name) + " VS "
                + esc(match.player2.name) + "</p><p>状态：" + match.state + (winner.isEmpty() ? "" : "，胜者：" + esc(winner))
                + "</p><p>竞猜人数：" + json.get("guess_user_count") + "，竞猜玩币：" + json.get("guess_total_wanbi") + "</p>");
    }

    private void collectPage(Call call) throws IOException {
        User user = pageUser(call, "我的收藏");
        if (user == null) return;
        StringBuilder body = new StringBuilder(user.collects.isEmpty() ? "<p>暂无收藏</p>" : "<ul>");
        for (Collect collect : user.collects) {
            body.append("<li><a href=\"").append(esc(abs(call, collect.url))).append("\">").append(esc(collect.title))
                    .append("</a></li>");
        }
        html(call, "我的收藏", body.append(user.collects.isEmpty() ? "" : "</ul>").toString());
    }

    private void articlePage(Call call, String id) throws IOException {
        Article article = article(id);
        if (article == null) {
            html(call, "文章", "<p>文章不存在</p>");
            return;
        }
        String content = esc(article.content.replace("{base}", base(call))).replace("\n", "<br>");
        html(call, article.title, "<p>" + esc(article.author) + "</p><p>" + esc(article.digest) + "</p><p>" + content + "</p>");
    }

    /** A small picture for any /img/<name>.png, its colour taken from the name. */
    private void image(Call call) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((call.path.hashCode() & 0xff) / 255f, 0.4f, 0.9f);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        call.send("image/png", out.toByteArray());
    }
}
