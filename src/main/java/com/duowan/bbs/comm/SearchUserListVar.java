/*
 * User search payload: searchresult holds SearchUserItem rows, each carrying is_subscribe as an
 * int.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class SearchUserListVar extends Rsp.Variables {
    public ArrayList<SearchUserItem> searchresult;

    public static class SearchUserItem {
        public int uid;
        public String nickname;
        public String signature;
        public int is_subscribe;
    }
}
