/*
 * Subscribe list page payload: SubscribeUser rows with uid, username, nickname and signature, plus
 * the server's perpage value.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetUserSubscribeListVar extends Rsp.Variables {
    public ArrayList<SubscribeUser> list;
    public int perpage;

    public static class SubscribeUser {
        public int uid;
        public String username;
        public String nickname;
        public String signature;
    }
}
