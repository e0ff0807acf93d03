package com.duowan.share;

import com.duowan.api.ApiRequests;

import duowan.com.sharesdk.ShareResult;

/**
 * 分享回调
 */
public class ShareActivity extends com.duowan.bbs.activity.ShareActivity {

    @Override
    public void onShareResult(ShareResult shareResult) {
        super.onShareResult(shareResult);

        ApiRequests.shareCallback();
    }

}
