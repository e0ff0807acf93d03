/*
 * A comment parsed from a response, with its replies nested as more Comment objects in reply.
 * clone() copies that whole tree, so changing a copy's fields or reply lists leaves the source
 * untouched.
 */
package com.duowan.api.comm;

import java.util.ArrayList;

public class Comment implements Cloneable {
    public String comment_id;
    // "0" or empty for a top-level comment
    public String comment_parent_id;
    public String contents;
    public String username;
    public String user_img_center;
    // seconds
    public long created;
    public int vote;
    public int is_zan;
    public ArrayList<Comment> reply;
    public int comment_reply_total;

    @Override
    public Comment clone() {
        try {
            // the replies are copied too: lists built from one response must not share them
            Comment copy = (Comment) super.clone();
            if (reply != null) {
                copy.reply = new ArrayList<>();
                for (Comment r : reply) copy.reply.add(r.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable and so Object.clone never
            // throws.
            throw new AssertionError(e);
        }
    }
}
