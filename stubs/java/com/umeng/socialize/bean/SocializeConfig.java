package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's settings (com.umeng.socialize.bean.SocializeConfig).
 * Platforms need no setting up: shares go to each platform's app by its package.
 */
public class SocializeConfig {

    /**
     * The stand-in signs in without starting any activity, so no handler ever waits for a result.
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }

    /** Nothing to record: UMSocialService.directShare reaches the app by its package. */
    public void supportAppPlatform(Context context, SHARE_MEDIA platform, String descriptor,
            boolean supportSso) {
    }
}
