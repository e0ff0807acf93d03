package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetMessageListVar extends Rsp.Variables {
    public ArrayList<NoticeItem> noticelist;

    public static class NoticeItem {
    }
}
