/*
 * Payload for one conversation, nested under the rs field rather than placed on the variables
 * directly. ChatData holds the messages and their total count, and each ChatItem carries
 * spk_bbsuid and spk_avatar beside the talker's id and name.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetChatVar extends Rsp.Variables {
    public ChatData rs;

    public static class ChatData {
        // newest first
        public ArrayList<ChatItem> dailogMsgList;
        // messages in the whole conversation
        public int dailogMsgNum;
    }

    public static class ChatItem {
        public int msgid;
        public String content;
        public long send_time;
        public int msg_status;
        public int spk_bbsuid;
        public String spk_avatar;
        public int talker_bbsuid;
        public String talker_bbsusername;
    }
}
