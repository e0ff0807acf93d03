/*
 * Generic response envelope whose type V picks the Variables subtype for each request. The event
 * classes call isSuccess on it to classify results.
 */
package com.duowan.bbs.comm;

/**
 * Envelope of every forum response: {"Variables": {...}, "Message": {"messageval": ..., "messagestr": ...}}.
 */
public class Rsp<V extends Rsp.Variables> {
    public V Variables;
    public Message Message;

    /**
     * Success is a response with Variables and either no message or a "*_succeed" / "*_success"
     * messageval.
     */
    public boolean isSuccess() {
        // Example: messageval "post_succeed" passes, but "to_login" fails here and is reported by
        // needLogin instead; a null Variables always fails, whatever the message.
        return Variables != null && (Message == null || Message.messageval == null
                || Message.messageval.endsWith("_succeed") || Message.messageval.endsWith("_success"));
    }

    public boolean needLogin() {
        // Putting the constant first means a null messageval yields false instead of throwing.
        return Message != null && "to_login".equals(Message.messageval);
    }

    /**
     * The fields every forum response carries.
     */
    public static class Variables {
        public int member_uid;
        public String member_username;
        public String formhash;
        public int newnotice;
        public int newpm;
        public String auth;
        public String saltkey;
    }

    public static class Message {
        public String messageval;
        public String messagestr;
    }
}
