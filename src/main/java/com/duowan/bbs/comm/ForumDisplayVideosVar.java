package com.duowan.bbs.comm;

public class ForumDisplayVideosVar extends Rsp.Variables {
}
