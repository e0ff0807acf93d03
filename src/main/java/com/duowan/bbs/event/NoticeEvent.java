/*
 * Immutable holder: both counts are fixed in the constructor and read through public final fields.
 */
package com.duowan.bbs.event;

/**
 * The unread counts every forum response carries (newnotice, newpm).
 */
public class NoticeEvent {
    public final int noticeCount;
    public final int pmCount;

    public NoticeEvent(int noticeCount, int pmCount) {
        this.noticeCount = noticeCount;
        this.pmCount = pmCount;
    }
}
