package com.umeng.socialize.sso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's sign-in handler base (com.umeng.socialize.sso.UMSsoHandler).
 * A platform's client counts as installed when its app's package is.
 */
public class UMSsoHandler {
    private final Context mContext;
    private final SHARE_MEDIA mPlatform;

    protected UMSsoHandler(Context context, SHARE_MEDIA platform) {
        mContext = context;
        mPlatform = platform;
    }

    /** Nothing to register: shares reach the platform's app by its package. */
    public void addToSocialSDK() {
    }

    public boolean isClientInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(mPlatform.appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Never reached: the stand-in starts no sign-in activity (see SocializeConfig.getSsoHandler). */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
