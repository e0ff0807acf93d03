/*
 * Share screen that, after its base class handles a share result, also sends
 * ApiRequests.shareCallback.
 */
package com.duowan.share;

import android.content.Context;
import android.content.Intent;

import com.duowan.api.ApiRequests;

import duowan.com.sharesdk.ShareResult;

/**
 * 分享回调
 */
public class ShareActivity extends com.duowan.bbs.activity.ShareActivity {

    /** Opens this screen (the base's startShare opens the base screen, which sends no reward). */
    public static void startShare(Context context, String shareTitle, String shareText, String shareUrl, String shareImgUrl) {
        // launch takes the image URL before the page URL, the reverse of this method's own
        // parameters.
        launch(context, new Intent(context, ShareActivity.class), shareTitle, shareText, shareImgUrl, shareUrl);
    }

    @Override
    public void onShareResult(ShareResult shareResult) {
        super.onShareResult(shareResult);

        // Sent for every result, whatever shareResult holds.
        ApiRequests.shareCallback();
    }

}
