/*
 * Builds every server URL once, when the class is first loaded, by joining the configured host to
 * fixed paths. All fields are static final strings initialized in declaration order. So hostName
 * must stay declared before baseUrl, and baseUrl before every endpoint; Java rejects such a
 * forward reference at compile time.
 */
package com.duowan.bbs.config;

/**
 * Forum server addresses. The host comes from the system property "dwegame.forum.host"
 * (host[:port]); every endpoint is "api.php?m=<name>" on it, so a query of "&k=v" pairs can follow.
 */
public class ApiConfig {
    /**
     * Read only once, during class initialization. Setting the property later changes no URL here,
     * so it must be set before any code first touches ApiConfig.
     */
    public static final String hostName = System.getProperty("dwegame.forum.host", "forum-api.example");
    /**
     * Ends with a slash, so every path below is appended without a leading one; the scheme is
     * fixed here and is not taken from the property.
     */
    public static final String baseUrl = "http://" + hostName + "/";
    /**
     * Both alias baseUrl, so image and attachment paths resolve against the same host root as the
     * API.
     */
    public static final String imageBaseUrl = baseUrl;
    public static final String ATTACHMENT_BASE_URL = baseUrl;

    /**
     * A String.format pattern that takes one int. For example, String.format(THREAD_SHARE_URL, 42)
     * puts 42 in place of %d, whereas plain concatenation would leave %d in the address.
     */
    public static final String THREAD_SHARE_URL = baseUrl + "thread-%d-1-1.html";
    public static final String SIGN_CALENDAR_URL = baseUrl + "sign-calendar.html";

    /**
     * Endpoints differ only in their m value. A new one should follow the same baseUrl plus
     * "api.php?m=" pattern so that it picks up the configured host.
     */
    public static final String verifyLoginUrl = baseUrl + "api.php?m=verifylogin";
    public static final String updateProfileUrl = baseUrl + "api.php?m=updateprofile";
    public static final String homeDataUrl = baseUrl + "api.php?m=home";
    public static final String forumListUrl = baseUrl + "api.php?m=forumlist";
    public static final String forumIndexUrl = baseUrl + "api.php?m=forumindex";
    public static final String forumThreadsUrl = baseUrl + "api.php?m=forumdisplay";
    public static final String forumNewsUrl = baseUrl + "api.php?m=forumnews";
    public static final String forumVideosUrl = baseUrl + "api.php?m=forumvideos";
    public static final String threadRepliesUrl = baseUrl + "api.php?m=viewthread";
    public static final String commentsUrl = baseUrl + "api.php?m=comments";
    public static final String uploadImageUrl = baseUrl + "api.php?m=upload";
    public static final String deleteAttachUrl = baseUrl + "api.php?m=deleteattach";
    public static final String publishThreadUrl = baseUrl + "api.php?m=newthread";
    public static final String sendReplyUrl = baseUrl + "api.php?m=sendreply";
    public static final String sendCommentUrl = baseUrl + "api.php?m=sendcomment";
    public static final String postUrl = baseUrl + "api.php?m=getpost";
    public static final String editPostUrl = baseUrl + "api.php?m=editpost";
    public static final String recommendUrl = baseUrl + "api.php?m=recommend";
    public static final String favoriteUrl = baseUrl + "api.php?m=favorite";
    public static final String signInUrl = baseUrl + "api.php?m=sign";
    public static final String attentionUrl = baseUrl + "api.php?m=attention";
    public static final String cancelAttentionUrl = baseUrl + "api.php?m=cancelattention";
    public static final String subscribeUrl = baseUrl + "api.php?m=subscribe";
    public static final String addFriendUrl = baseUrl + "api.php?m=addfriend";
    public static final String userProfileUrl = baseUrl + "api.php?m=profile";
    public static final String editProfileUrl = baseUrl + "api.php?m=editprofile";
    public static final String messageListUrl = baseUrl + "api.php?m=notices";
    public static final String chatListUrl = baseUrl + "api.php?m=chatlist";
    public static final String chatUrl = baseUrl + "api.php?m=chat";
    public static final String sendChatUrl = baseUrl + "api.php?m=sendchat";
    public static final String searchThreadsUrl = baseUrl + "api.php?m=searchthread";
    public static final String searchUsersUrl = baseUrl + "api.php?m=searchuser";
    public static final String friendListUrl = baseUrl + "api.php?m=friends";
    public static final String collectionListUrl = baseUrl + "api.php?m=collections";
    public static final String userThreadsUrl = baseUrl + "api.php?m=mythreads";
    public static final String userRepliesUrl = baseUrl + "api.php?m=myreplies";
    public static final String reportDeviceUrl = baseUrl + "api.php?m=reportdevice";
    public static final String reportThreadUrl = baseUrl + "api.php?m=report";
}
