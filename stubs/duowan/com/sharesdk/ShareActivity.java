/*
 * Stand-in for the share SDK's share screen (duowan.com.sharesdk.ShareActivity), which can't be had
 * here: a plain panel at the bottom of the screen listing the SDK's own share targets (WeChat friends,
 * Moments, QQ, Weibo) followed by the app's items from getShareItems(), which the user taps (a tap
 * outside the panel or on "取消" closes it). A tap reports onShareItemSelected, then onShareClick with
 * the tapped view (its tag is the ShareItem). No outside app is here, so onShareClick's own handling
 * of an SDK target reports a failed onShareResult ("not installed") and closes the screen; the app's
 * own items (platform 0, e.g. "copy link") it leaves to the app, which handles them in its override.
 * launch() puts title, text, image URL and link under the extras "title", "text", "imgUrl", "url".
 */
package duowan.com.sharesdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends FragmentActivity {

    private static final String[] PLATFORM_NAMES = {"微信好友", "朋友圈", "QQ", "微博"};

    public static void launch(Context context, Intent intent, String title, String text, String imgUrl, String url) {
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("url", url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.BOTTOM);
        root.setBackgroundColor(0x80000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        List<ShareItem> shareItems = new ArrayList<ShareItem>();
        for (int platform = 1; platform <= PLATFORM_NAMES.length; platform++) {
            shareItems.add(new ShareItem(platform, 0, 0, platform));
        }
        shareItems.addAll(getShareItems());
        for (final ShareItem item : shareItems) {
            TextView itemView = new TextView(this);
            itemView.setTag(item);
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(24, 24, 24, 24);
            itemView.setTextColor(Color.BLACK);
            if (item.textRes != 0) {
                itemView.setText(item.textRes);
            } else if (item.platform > 0) {
                itemView.setText(PLATFORM_NAMES[item.platform - 1]);
            }
            if (item.iconRes != 0) {
                itemView.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareItemSelected(item);
                    onShareClick(v);
                }
            });
            row.addView(itemView);
        }
        panel.addView(row);
        TextView cancel = new TextView(this);
        cancel.setText("取消");
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(24, 24, 24, 24);
        cancel.setTextColor(Color.BLACK);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        panel.addView(cancel);
        root.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** The app's own items, listed after the SDK's targets. */
    public List<ShareItem> getShareItems() {
        return new ArrayList<ShareItem>();
    }

    /** A target was tapped. */
    public void onShareItemSelected(ShareItem item) {
    }

    /**
     * A target was tapped; its view carries the ShareItem as tag. An SDK target is shared here (and
     * fails: no such app is here); the app's own items are left to the app.
     */
    public void onShareClick(View view) {
        ShareItem item = (ShareItem) view.getTag();
        if (item.platform > 0) {
            onShareResult(new ShareResult("未安装" + PLATFORM_NAMES[item.platform - 1] + "，分享失败"));
            finish();
        }
    }

    /** The outcome of a share to an outside app. */
    public void onShareResult(ShareResult result) {
        if (result.message != null) {
            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
        }
    }
}
