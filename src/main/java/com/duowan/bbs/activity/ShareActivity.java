/*
 * Wraps the share-sheet activity from the share SDK with a single copy-link option. Tapping it
 * copies the URL from the "url" intent extra to the clipboard, shows a confirmation toast and
 * closes the screen. startShare hands its arguments to the base class's launch.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.util.ClipboardUtil;

import java.util.ArrayList;
import java.util.List;

import duowan.com.sharesdk.ShareItem;

public class ShareActivity extends duowan.com.sharesdk.ShareActivity {
    private final static String logTag = ShareActivity.class.getSimpleName();
    /**
     * Read once in onCreate; getStringExtra gives null when the intent has no "url" extra.
     */
    private String shareUrl;

    public static void startShare(Context context, String shareTitle,
            String shareText, String shareUrl, String shareImgUrl) {
        Intent intent = new Intent(context, ShareActivity.class);
        launch(context, intent, shareTitle, shareText, shareImgUrl, shareUrl);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareUrl = getIntent().getStringExtra("url");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public List<ShareItem> getShareItems() {
        List<ShareItem> items = new ArrayList<ShareItem>();
        // The list holds only this item, so the sheet offers just copy-link.
        items.add(new ShareItem(0, R.drawable.share_copy_selector, R.string.copy_link, 0));
        return items;
    }

    @Override
    public void onShareItemSelected(ShareItem platInfo) {

    }
    
    @Override
    public void onShareClick(View view) {
        // Calls the base handler first, then copies, shows the toast and leaves through
        // onBackPressed, whichever view was clicked.
        super.onShareClick(view);
        ClipboardUtil.copyToClipboard(this, shareUrl);
        Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
        onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
