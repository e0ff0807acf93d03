/*
 * One news item, as listed or recommended, with its author picture held in the nested
 * AuthorAvatar; the type holds data only and has no behaviour.
 */
package com.duowan.api.comm;

import java.util.ArrayList;

public class NewsModel {
    public String id;
    public String channelId;
    public String title;
    public String author;
    public AuthorAvatar author_avatar;
    public String comment;
    public String tagType;
    public String showType;
    public String pictureUrl;
    public String digest;
    public ArrayList<String> atlas;
    public String articleUrl;
    public UrlModel url;

    public static class AuthorAvatar {
        public String small_avatar;
    }
}
