/*
 * Checks that the forum's JSON envelope parses into Rsp<ViewThreadVar> and that success and the
 * need to log in are read from the Message part. Parsing goes through Gson with a TypeToken, so
 * the generic Variables type is known and nested threads, posts and attachments become typed
 * objects. ThreadLoadEvent is checked to follow the success of the Rsp it wraps, and to fail when
 * built from a Volley error instead.
 */
package com.duowan.bbs.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.TimeoutError;
import com.duowan.bbs.event.ThreadLoadEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RspTest {
    private static Rsp<ViewThreadVar> parse(String json) {
        // The anonymous TypeToken subclass keeps the type argument at runtime; with a plain class
        // Gson could not tell what Variables should hold.
        return new Gson().fromJson(json, new TypeToken<Rsp<ViewThreadVar>>() {}.getType());
    }

    @Test
    public void forumEnvelopeIsReadIntoTypedVariables() {
        Rsp<ViewThreadVar> rsp = parse("{\"Variables\":{\"member_uid\":\"7\",\"formhash\":\"ab12\",\"newpm\":2,"
                + "\"totalpage\":3,\"thread\":{\"tid\":5,\"subject\":\"主题\"},"
                + "\"postlist\":[{\"pid\":9,\"number\":\"1楼\",\"attachments\":[{\"aid\":\"4\",\"width\":80}]}]}}");
        // The envelope has no Message at all and still counts as success without needing login.
        assertTrue(rsp.isSuccess());
        assertFalse(rsp.needLogin());
        // member_uid arrives as the string "7" and is read as the number 7, so numeric fields
        // accept quoted numbers.
        assertEquals(7, rsp.Variables.member_uid);
        assertEquals("ab12", rsp.Variables.formhash);
        assertEquals(3, rsp.Variables.totalpage);
        assertEquals("主题", rsp.Variables.thread.subject);
        assertEquals("1楼", rsp.Variables.postlist.get(0).number);
        assertEquals("4", rsp.Variables.postlist.get(0).attachments.get(0).aid);
        // The event takes its success from the wrapped Rsp.
        assertTrue(new ThreadLoadEvent(null, rsp).isSuccess());
        // the build's resources reach the app under Robolectric
        assertEquals("游戏社区", RuntimeEnvironment.getApplication().getString(com.duowan.dwegame.R.string.app_name));
    }

    @Test
    public void messageDecidesSuccessAndLogin() {
        // verify_token_succeed counts as success; to_login both fails and asks for login; an
        // unknown messageval with no Variables fails.
        assertTrue(parse("{\"Variables\":{},\"Message\":{\"messageval\":\"verify_token_succeed\"}}").isSuccess());
        Rsp<ViewThreadVar> refused = parse("{\"Variables\":{},\"Message\":{\"messageval\":\"to_login\",\"messagestr\":\"请先登录\"}}");
        assertFalse(refused.isSuccess());
        assertTrue(refused.needLogin());
        assertFalse(new ThreadLoadEvent(null, refused).isSuccess());
        assertFalse(parse("{\"Message\":{\"messageval\":\"thread_nonexistence\"}}").isSuccess());
        // An event built from a Volley TimeoutError carries no Rsp and reports failure.
        assertFalse(new ThreadLoadEvent(null, new TimeoutError()).isSuccess());
    }
}
