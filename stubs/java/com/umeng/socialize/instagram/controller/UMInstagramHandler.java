package com.umeng.socialize.instagram.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's Instagram handler
 * (com.umeng.socialize.instagram.controller.UMInstagramHandler).
 */
public class UMInstagramHandler extends UMSsoHandler {

    public UMInstagramHandler(Context context) {
        super(context, SHARE_MEDIA.INSTAGRAM);
    }
}
