/*
 * Payload for one post: subject, message, typeid and an imagelist of
 * ViewThreadVar.ForumAttachment. The ThreadTypes block lists the types on offer, and its map keys
 * are strings, while typeid is an int.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GetPostVar extends Rsp.Variables {
    public int first;
    public String subject;
    public String message;
    public int typeid;
    public ArrayList<ViewThreadVar.ForumAttachment> imagelist;
    public ThreadTypes threadtypes;

    public static class ThreadTypes {
        public boolean required;
        // type id -> label, in the server's order
        public LinkedHashMap<String, String> types;
    }
}
