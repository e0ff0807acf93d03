/*
 * Routes a tap on a link, by its type code, to the news detail, web page or forum thread screen,
 * and declares a listener for news type results.
 */
package com.duowan.api.comm;

import android.support.v4.app.FragmentActivity;

import com.duowan.NewsDetailActivity;
import com.duowan.api.event.GetNewsTypeEvent;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.login.LoginWebActivity;

public class UrlModel {
    public int type;    // 1 news detail, 2 and 4 web page, 3 forum thread
    public String id;
    public String url;

    /**
     * channelId is passed only for type 1, and title only for types 2 and 4. Any other type does
     * nothing. Type 3 parses id with Integer.parseInt, so an id that is not numeric throws
     * NumberFormatException.
     */
    public void clickUrlMode(FragmentActivity activity, String channelId, String articleUrl, String title) {
        if (type == 1) {
            NewsDetailActivity.start(activity, channelId, id);
        } else if (type == 2 || type == 4) {
            LoginWebActivity.start(activity, url, title);
        } else if (type == 3) {
            ThreadActivity.start(activity, Integer.parseInt(id));
        }
    }

    public interface GetNewsTypeListener {
        void onResponse(GetNewsTypeEvent event);
    }
}
