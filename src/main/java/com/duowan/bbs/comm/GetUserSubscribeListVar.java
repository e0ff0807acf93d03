package com.duowan.bbs.comm;

public class GetUserSubscribeListVar extends Rsp.Variables {
}
