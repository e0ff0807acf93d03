package com.duowan.bbs.comm;

public class ForumDisplayNewsVar extends Rsp.Variables {
}
