/*
 * Profile payload nested under the space field. UserProfile holds identity, credit and follow
 * counters as plain ints. It also holds two lists, attention_forums and threads_list, and each
 * sits beside its own separate count field.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetUserProfileVar extends Rsp.Variables {
    public UserProfile space;

    public static class UserProfile {
        public int uid;
        public String username;
        public String nickname;
        public int groupid;
        public int vcat_id;
        public int age;
        public int gender;
        public int is_subscribe;
        public int extcredits1;
        public int extcredits2;
        public int extcredits4;
        public int extcredits8;
        public int follower;
        public int following;
        public int favour_thread_num;
        public int attention_forums_num;
        public ArrayList<String> attention_forums;
        /**
         * A count kept apart from threads_list; nothing here keeps the two equal, so show this
         * number rather than the list size.
         */
        public int threads;
        public ArrayList<UserThreadItem> threads_list;
    }

    public static class UserThreadItem {
        public String subject;
        public String summary;
    }
}
