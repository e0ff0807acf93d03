/*
 * Friend list payload. FriendItem implements Serializable, so every field added to it, like
 * isSection, must stay serializable for rows to be written out whole.
 */
package com.duowan.bbs.comm;

import java.io.Serializable;
import java.util.ArrayList;

public class GetFriendVar extends Rsp.Variables {
    public ArrayList<FriendItem> list;

    public static class FriendItem implements Serializable {
        public int uid;
        public String username;
        // set on the client for section header rows; the server does not send it
        public boolean isSection;
    }
}
