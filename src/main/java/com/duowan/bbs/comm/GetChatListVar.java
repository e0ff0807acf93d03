/*
 * Payload carried in Rsp.Variables for the conversation list; each ChatListItem summarizes one
 * conversation by the other party's ids and name, its latest message and its read state.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetChatListVar extends Rsp.Variables {
    // newest conversation first
    public ArrayList<ChatListItem> list;

    public static class ChatListItem {
        public int msgid;
        public int talker_yyuid;
        public int talker_bbsuid;
        public String talker_bbsusername;
        public String content;
        public long send_time;
        public String s_date;
        public String s_time;
        // 16 = unread
        public int msg_status;
    }
}
