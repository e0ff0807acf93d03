/*
 * Reuses the shared SDK's WeChat entry activity unchanged under this package's wxapi path.
 */
package com.duowan.dwegame.wxapi;

public class WXEntryActivity extends duowan.com.sharesdk.wxapi.WXEntryActivity {

}
