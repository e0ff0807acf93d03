/*
 * Holds one message: its text, link, logo and title, plus msg_id, create_time and readed.
 */
package com.duowan.api.comm;

public class MessageModel {
    public String content;
    public String link_text;
    public String link_url;
    public String logo;
    public String title;

    public int msg_id;
    public String create_time;
    public int readed;
}
