/*
 * Response variables adding a list of ForumDisplayVar.ForumThread entries, sharing the forum
 * display thread shape.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class ForumDisplayVideosVar extends Rsp.Variables {
    public ArrayList<ForumDisplayVar.ForumThread> list;
}
