/*
 * Wraps two HTTP calls to the game portal server: an invite-code check and an account activation.
 * Each call runs on an AsyncTask, so the network work happens in doInBackground and the parsed
 * reply reaches the callback in onPostExecute. Both calls build a URL from the static endpoint
 * constants, open it through openConnection, which adds a cookie and a POST body when given, and
 * read the whole reply through readResponse. Any network or JSON failure becomes a false or
 * failure callback, so callers see success only when the reply parses and its "code" field is 0.
 */
package com.duowan.login.thirdparty;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.duowan.login.ActivateUserActivity;
import com.duowan.login.LoginIntents;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EgameApi {
    /**
     * debug is read only once, while egameHost is initialized during class loading, so setting it
     * afterwards does not change the host.
     */
    public static boolean debug = false;

    /**
     * A system property overrides the host; only when it is absent does debug choose between the
     * two built-in defaults.
     */
    public static final String egameHost = System.getProperty("dwegame.games.host", debug ? "dev.game-portal.example" : "game-portal.example");
    public static final String bbsHost = System.getProperty("dwegame.forum.host", "forum-api.example");

    public static final int appVersion = 52;

    public static final String egameBase = "http://" + egameHost + "/";
    public static final String bbsBase = "http://" + bbsHost + "/";
    public static final String checkInviteCodeUrl = egameBase + "index.php?r=user/checkinvitecode";
    public static final String registerUrl = egameBase + "index.php?r=user/registeruser";
    public static final String modifyFieldUrl = egameBase + "index.php?r=user/modifyfieldinfo";
    /**
     * Template with a %d placeholder for the yyuid, so it must pass through String.format before
     * it becomes a URL.
     */
    public static final String userInfoUrl = bbsBase + "user/info?by=yyuid&id=%d&field=uid,username";


    /**
     * The callback gets true only when the reply parses and code is 0; a network error, an empty
     * reply or bad JSON all give false.
     */
    public static void checkInviteCode(final String inviteCode, final ActivateUserActivity.InviteCodeCallback callback) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection conn = null;
                String response = null;
                try {
                    // Appended with "&" because the base URL already carries a "?r=" query;
                    // encoding keeps spaces and symbols in the code from breaking the query.
                    URL url = new URL(checkInviteCodeUrl + "&invite_code=" + URLEncoder.encode(inviteCode));
                    conn = openConnection(url, "GET", null, null);
                    // If anything here throws, response stays null, and onPostExecute treats that
                    // as a failed check.
                    response = readResponse(conn);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Disconnecting in finally releases the connection even when opening or
                    // reading threw.
                    if(conn != null)
                        conn.disconnect();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if (code == 0) {
                            callback.onCheckResult(true);
                        } else {
                            callback.onCheckResult(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onCheckResult(false);
                    }
                } else {
                    callback.onCheckResult(false);
                }
            }
        }.execute(inviteCode);
    }

    /**
     * Posts the profile fields with the login cookie; on code 0, onSuccess receives
     * data.get_wanbi, or 0 if that field is missing, since optInt is used.
     */
    public static void activate(final String cookie, final String nickname, final String sex,
                                final String inviteCode, final long bbsUid, final ActivateUserActivity.ActivateCallback callback) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                HttpURLConnection conn = null;
                // Form-encoded body; for example, nickname "a b" becomes "a+b". bbsUid goes in
                // through %s as its plain decimal form.
                String body = String.format("nickname=%s&sex=%s&invite_code=%s&bbs_uid=%s",
                        URLEncoder.encode(nickname), URLEncoder.encode(sex), URLEncoder.encode(inviteCode), bbsUid);
                try {
                    URL url = new URL(registerUrl);
                    LoginIntents.getInstance().getVersionCode();
                    conn = openConnection(url,"POST", body, cookie);
                    response = readResponse(conn);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(conn != null)
                        conn.disconnect();
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if (code == 0) {
                            // getJSONObject throws if "data" is absent, which lands in the catch
                            // below and reports failure even though code was 0.
                            JSONObject data = json.getJSONObject("data");
                            callback.onSuccess(data.optInt("get_wanbi"));
                        } else {
                            callback.onFailure();
                        }
                    } catch (JSONException e) {
                        callback.onFailure();
                    }
                } else {
                    callback.onFailure();
                }
            }
        }.execute();
    }

    /**
     * getResponseCode sends the request and returns -1 when no valid status line came back.
     * getInputStream throws for error statuses, so the error stream is read instead and the
     * server's error body is still returned. Lines are joined with no separators.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        int responseCode = conn.getResponseCode();
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        InputStream responseStream;
        try {
            responseStream = new BufferedInputStream(conn.getInputStream());
        } catch (IOException e) {
            responseStream = new BufferedInputStream(conn.getErrorStream());
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
        String line = reader.readLine();
        StringBuffer response = new StringBuffer();
        while (line != null) {
            response.append(line);
            line = reader.readLine();
        }
        String resultStr = response.toString();
        // Logs host, status and full body to standard output on every call.
        System.out.println(conn.getURL().getHost() + "   responseCode:" + responseCode + "   response:" + resultStr);
        reader.close();
        responseStream.close();

        return resultStr;
    }

    /**
     * Sets 15-second connect and read timeouts and attaches the cookie only when it is non-empty.
     * The body is written only for POST with a non-null body, and writing it sends the request, so
     * every header must be set before this point.
     */
    private static HttpURLConnection openConnection(URL url, String method, String body, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(15 * 1000);
        conn.setDoInput(true);

        conn.setRequestMethod(method);
        if (!TextUtils.isEmpty(cookie))
            conn.setRequestProperty("Cookie", cookie);

        if (method.equalsIgnoreCase("POST") && body != null) {
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(body.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        }

        return conn;
    }

}
