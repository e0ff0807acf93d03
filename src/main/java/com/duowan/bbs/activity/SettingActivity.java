/*
 * Shows the settings menu; each row opens its own settings screen or, for feedback and about,
 * another page, and reports a statistics label. The version row instead starts an update check
 * behind a progress dialog. The check's answer arrives as a CheckUpdateEvent on the EventBus, so
 * it is handled only while the activity is started and registered.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.api.event.CheckUpdateEvent;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.util.UpdateHelper;

import de.greenrobot.event.EventBus;

/**
 * 设置界面
 */
public class SettingActivity extends BaseFragmentActivity {

    private TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_activity_setting);

        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.rl_browsing_setting).setOnClickListener(clickListener);
        findViewById(R.id.rl_message_alerts).setOnClickListener(clickListener);
        findViewById(R.id.rl_privacy_setting).setOnClickListener(clickListener);
        findViewById(R.id.rl_features).setOnClickListener(clickListener);
        findViewById(R.id.rl_version_info).setOnClickListener(clickListener);
        findViewById(R.id.rl_feedback).setOnClickListener(clickListener);
        findViewById(R.id.rl_about).setOnClickListener(clickListener);

        versionView = (TextView) findViewById(R.id.tv_version);
        versionView.setText(AppContext.getVersionName());
    }

    /**
     * Needs only a Context, and adds no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    private void showProgressDialog() {
        // The dialog is kept in a field, because the event handler uses it to tell whether this
        // screen asked for the check.
        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity listens only between onStart and onStop, so an answer arriving while
        // stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The answer to the version row's check ends its progress dialog: the update dialog when a newer
     * version exists, else the "newest" toast. Automatic checks, and a check whose dialog the user
     * cancelled, are not answered here.
     */
    public void onEventMainThread(CheckUpdateEvent event) {
        if (progressDialog == null || !progressDialog.isAdded() || event.req.autoCheck) {
            return;
        }
        progressDialog.dismissSafely();
        progressDialog = null;
        if (event.hasUpdate()) {
            new UpdateHelper(this).showUpdateDialog(this, event.rsp.data.version_link,
                    event.rsp.data.version_name, event.rsp.data.text);
        } else {
            ToastUtil.makeText(this, R.string.version_lastest, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog is not null only from showProgressDialog until a matching event is handled.
     */
    private ProgressDialogFragment progressDialog;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row that opens something sets a statistics label, which is reported. The back
            // row leaves it null.
            String statType = null;
            switch (v.getId()){
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.rl_browsing_setting:
                    statType = "设置页_浏览设置";
                    SettingBrowsingActivity.start(SettingActivity.this);
                    break;
                case R.id.rl_message_alerts:
                    statType = "设置页_消息提醒";
                    SettingMessageAlertActivity.start(SettingActivity.this);
                    break;
                case R.id.rl_privacy_setting:
                    statType = "设置页_隐私设置";
                    SettingPrivacyActivity.start(SettingActivity.this);
                    break;
                case R.id.rl_features:
                    statType = "设置页_辅助功能";
                    SettingFeaturesActivity.start(SettingActivity.this);
                    break;
               case R.id.rl_version_info:
                    statType = "设置页_版本信息";
                    // The version row checks for a newer version behind a progress dialog instead of a new screen.
                    showProgressDialog();
                    new UpdateHelper(SettingActivity.this).checkUpdate(false);
                    break;
               case R.id.rl_feedback:
                    statType = "设置页_意见反馈";
                    AttentionActivity.start(SettingActivity.this, 2174);
                    break;
               case R.id.rl_about:
                    statType = "设置页_关于";
                    AboutActivity.start(SettingActivity.this);
                    break;
            }
            if (statType != null) {
                com.yy.a.a.a_2.a().b(0L, statType);
            }
        }
    };
}//end SettingActivity
