/*
 * Comment page payload that reuses ViewThreadVar.ForumComment rows, plus the server's perpage
 * value.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetCommentVar extends Rsp.Variables {
    public ArrayList<ViewThreadVar.ForumComment> list;
    public int perpage;
}
