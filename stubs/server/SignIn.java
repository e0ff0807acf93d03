/*
 * Stand-in for the sign-in services the app logs in through, which can't be had here: the YY UDB
 * login service behind the UDB open SDK (password login, image captcha, mobile/hardware token and
 * SMS second steps, the login ticket for the forum's token check, login with a third-party account)
 * and the third-party token endpoints (UDB xtokenlogin, WeChat's access_token). Served by
 * ForumServer on its own port under /udb/, /open/ and /sns/; accounts come from the "signin"
 * section of the data file.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds every account, captcha answer, second-step context, SMS code and issued cookie in
 * in-memory maps filled from the data file or by earlier calls, so all of it is lost when the
 * process ends; handle routes each path to a method that builds a JSON answer, and each successful
 * login records a udb_oar cookie that the ticket path later matches before asking Sessions for a
 * ticket.
 */
class SignIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CAPTCHA_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private static class Account {
        String user;
        String pwd;
        long yyuid;
        boolean captcha;
        int token;
        String tokenCode;
        String mobile;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<JsonObject> thirdParty = new ArrayList<>();
    private final List<JsonObject> wechat = new ArrayList<>();
    /** picId -> the answer, kept server-side. */
    private final Map<String, String> captchas = new HashMap<>();
    /** second-step context -> account name. */
    private final Map<String, String> contexts = new HashMap<>();
    /** account name -> the last SMS code sent. */
    private final Map<String, String> smsCodes = new HashMap<>();
    /** yyuid -> the UDB cookies (udb_oar values) issued by a login. */
    private final Map<Long, Set<String>> cookies = new HashMap<>();
    /** accountinfo -> {username, yyuid} issued by xtokenlogin. */
    private final Map<String, String[]> accountInfos = new HashMap<>();

    SignIn(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.user = o.get("user").getAsString();
            a.pwd = o.get("pwd").getAsString();
            a.yyuid = o.get("yyuid").getAsLong();
            a.captcha = o.has("captcha") && o.get("captcha").getAsBoolean();
            a.token = o.has("token") ? o.get("token").getAsInt() : 0;
            a.tokenCode = o.has("tokenCode") ? o.get("tokenCode").getAsString() : null;
            a.mobile = o.has("mobile") ? o.get("mobile").getAsString() : null;
            accounts.put(a.user, a);
        }
        if (data.has("thirdparty")) {
            for (JsonElement e : data.getAsJsonArray("thirdparty")) thirdParty.add(e.getAsJsonObject());
        }
        if (data.has("wechat")) {
            for (JsonElement e : data.getAsJsonArray("wechat")) wechat.add(e.getAsJsonObject());
        }
    }

    String captchaAnswer(String picId) {
        return captchas.get(picId);
    }

    /** Answers the sign-in paths; false for any other path. */
    boolean handle(StubHttp.Call call) throws IOException {
        switch (call.path) {
            case "/udb/login":
                call.json(login(call));
                return true;
            case "/udb/token":
                call.json(token(call));
                return true;
            case "/udb/piccode":
                call.json(newCaptcha());
                return true;
            case "/udb/sms":
                call.json(sms(call));
                return true;
            case "/udb/ticket":
                call.json(ticket(call));
                return true;
            case "/udb/accountinfo":
                call.json(accountInfo(call));
                return true;
            case "/open/xtokenlogin.do":
                call.json(xtokenLogin(call));
                return true;
            case "/sns/oauth2/access_token":
                call.json(wechatToken(call));
                return true;
            default:
                return false;
        }
    }

    private Account check(StubHttp.Call call) {
        Account a = accounts.get(call.get("user", ""));
        return a != null && a.pwd.equals(call.get("pwd")) ? a : null;
    }

    private Map<String, Object> login(StubHttp.Call call) {
        Account a = check(call);
        if (a == null) return answer(4, "用户名或密码错误");
        if (a.captcha) {
            String picId = call.get("picId", "");
            String expected = captchas.remove(picId);
            if (expected == null || !expected.equalsIgnoreCase(call.get("picCode", ""))) {
                Map<String, Object> answer = answer(1, picId.isEmpty() ? "请输入验证码" : "验证码错误，请重新输入");
                answer.putAll(newCaptcha());
                return answer;
            }
        }
        if (a.token == 2 || a.token == 4 || a.token == 8) {
            String context = Sessions.random() + Sessions.random();
            contexts.put(context, a.user);
            Map<String, Object> answer = answer(2, a.token == 2 ? "请输入手机令牌动态密码" : a.token == 4 ? "请输入硬件令牌动态密码" : "请输入短信验证码");
            Map<String, Object> req = new LinkedHashMap<>();
            req.put("tokenType", a.token);
            List<Object> reqs = new ArrayList<>();
            reqs.add(req);
            answer.put("dynamicTokenReqs", reqs);
            answer.put("context", context);
            return answer;
        }
        return success(a.yyuid, a.user);
    }

    private Map<String, Object> token(StubHttp.Call call) {
        String context = call.get("context", "");
        Account a = accounts.get(contexts.get(context));
        if (a == null) return answer(6, "登录已过期，请重新登录");
        String expected = a.token == 8 ? smsCodes.get(a.user) : a.tokenCode;
        if (expected == null || !expected.equals(call.get("token", "").trim())) {
            return answer(3, a.token == 8 ? "短信验证码错误" : "动态密码错误");
        }
        contexts.remove(context);
        if (a.token == 8) smsCodes.remove(a.user);
        return success(a.yyuid, a.user);
    }

    private Map<String, Object> sms(StubHttp.Call call) {
        Account a = check(call);
        if (a == null) return answer(4, "用户名或密码错误");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(a.user, code);
        // no phone is here: the text the account's mobile would get goes to the console
        System.out.println("[sign-in] SMS to " + a.mobile + " (" + a.user + "): code " + code);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resCode", 0);
        answer.put("resCodeInfo", "短信验证码已发送");
        return answer;
    }

    private Map<String, Object> ticket(StubHttp.Call call) {
        long yyuid = call.getLong("yyuid", 0);
        String cookie = call.get("cookie", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String issued : cookies.getOrDefault(yyuid, new HashSet<>())) {
            if (cookie.equals(issued) || cookie.contains("udb_oar=" + issued)) {
                answer.put("ticket", Sessions.issueTicket(yyuid));
                return answer;
            }
        }
        answer.put("ticket", null);
        answer.put("error", "登录凭证无效，请重新登录");
        return answer;
    }

    private Map<String, Object> accountInfo(StubHttp.Call call) {
        String[] issued = accountInfos.get(call.get("info", ""));
        if (issued == null || !issued[0].equals(call.get("account"))) return answer(4, "第三方账号验证失败");
        return success(Long.parseLong(issued[1]), issued[0]);
    }

    private Map<String, Object> xtokenLogin(StubHttp.Call call) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (JsonObject t : thirdParty) {
            if (t.get("source").getAsString().equals(call.get("source")) && t.get("token").getAsString().equals(call.get("tokenid"))
                    && (!t.has("openid") || t.get("openid").getAsString().equals(call.get("partner_uid")))) {
                String info = Sessions.random() + Sessions.random();
                String username = t.get("source").getAsString() + "_" + t.get("yyuid").getAsLong();
                accountInfos.put(info, new String[]{username, String.valueOf(t.get("yyuid").getAsLong())});
                answer.put("rcode", 1);
                answer.put("accountinfo", info);
                answer.put("username", username);
                answer.put("partner_nickname", t.get("nickname").getAsString());
                return answer;
            }
        }
        answer.put("rcode", 0);
        answer.put("msg", "第三方授权无效");
        return answer;
    }

    private Map<String, Object> wechatToken(StubHttp.Call call) {
        Map<String, Object> answer = new LinkedHashMap<>();
        for (JsonObject w : wechat) {
            // WeChat's real access_token endpoint also requires appid, secret and grant_type,
            // accepts each code only once and answers expires_in, refresh_token and scope as well;
            // this stub ignores those parameters, accepts the same code on every call and answers
            // only access_token and openid.
            if (w.get("code").getAsString().equals(call.get("code"))) {
                answer.put("access_token", w.get("access_token").getAsString());
                answer.put("openid", w.get("openid").getAsString());
                return answer;
            }
        }
        answer.put("errcode", 40029);
        answer.put("errmsg", "invalid code");
        return answer;
    }

    private Map<String, Object> success(long yyuid, String user) {
        String cookie = Sessions.random() + Sessions.random();
        cookies.computeIfAbsent(yyuid, k -> new HashSet<>()).add(cookie);
        Map<String, Object> answer = answer(0, "登录成功");
        answer.put("yyuid", yyuid);
        Map<String, String> map = new LinkedHashMap<>();
        map.put("udb_oar", cookie);
        map.put("yyuid", String.valueOf(yyuid));
        map.put("username", user);
        answer.put("cookie", map);
        return answer;
    }

    private static Map<String, Object> answer(int resCode, String info) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resCode", resCode);
        answer.put("resCodeInfo", info);
        answer.put("yyuid", 0L);
        answer.put("cookie", new LinkedHashMap<String, String>());
        answer.put("picId", null);
        answer.put("picData", null);
        answer.put("dynamicTokenReqs", new ArrayList<>());
        answer.put("context", null);
        return answer;
    }

    /** A new captcha: the answer stays here, the picture shows it dark on light. */
    private Map<String, Object> newCaptcha() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
        String picId = Sessions.random();
        captchas.put(picId, code.toString());
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xf0f0f0));
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(0x202020));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(code.toString(), 12, 29);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("picId", picId);
        answer.put("picData", Base64.getEncoder().encodeToString(out.toByteArray()));
        return answer;
    }
}
