package com.duowan.bbs.event;

/**
 * The unread counts every forum response carries (newnotice, newpm).
 */
public class NoticeEvent {
    public final int replyCount;
    public final int mentionCount;

    public NoticeEvent(int replyCount, int mentionCount) {
        this.replyCount = replyCount;
        this.mentionCount = mentionCount;
    }
}
