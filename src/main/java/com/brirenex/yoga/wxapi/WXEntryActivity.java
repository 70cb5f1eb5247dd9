/*
 * Activity that takes all its behaviour unchanged from Umeng's WeChat callback activity.
 */
package com.brirenex.yoga.wxapi;

import com.umeng.socialize.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
