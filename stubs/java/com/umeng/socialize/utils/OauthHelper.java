package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's token store (com.umeng.socialize.utils.OauthHelper).
 */
public class OauthHelper {

    /**
     * The stand-in keeps no tokens, so each share signs in first (UMSocialService.doOauthVerify).
     */
    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return false;
    }
}
