/*
 * Empty subclass; all behaviour comes from the Umeng library's WeChat callback activity.
 */
package com.mivilia.hgr.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
}
