package com.umeng.socialize.facebook.controller;

import android.support.v4.app.Fragment;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's Facebook handler
 * (com.umeng.socialize.facebook.controller.UMFacebookHandler).
 */
public class UMFacebookHandler extends UMSsoHandler {

    public UMFacebookHandler(Fragment fragment) {
        super(fragment.getActivity(), SHARE_MEDIA.FACEBOOK);
    }
}
