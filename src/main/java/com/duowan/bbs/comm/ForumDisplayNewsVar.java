/*
 * Response variables adding a list of ForumDisplayVar.ForumThread entries, the same thread shape
 * the forum display response uses.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class ForumDisplayNewsVar extends Rsp.Variables {
    public ArrayList<ForumDisplayVar.ForumThread> list;
}
