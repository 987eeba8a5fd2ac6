package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.instagram.media.InstagramShareContent;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng social SDK's share service (com.umeng.socialize.controller.UMSocialService).
 * Signing in completes at once, as no platform server is reached; a share hands the image (and
 * text, if any) to the platform's own app with an ACTION_SEND intent.
 */
public class UMSocialService {
    private final SocializeConfig mConfig = new SocializeConfig();
    private UMImage mImage;
    private String mText;

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareMedia(UMImage image) {
        mImage = image;
    }

    public void setShareMedia(InstagramShareContent content) {
        mImage = content.getShareImage();
    }

    public void setShareContent(String text) {
        mText = text;
    }

    /**
     * Reports start, then completion with an empty Bundle: the platform's app holds the account.
     */
    public void doOauthVerify(Context context, SHARE_MEDIA platform,
            SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        listener.onComplete(new Bundle(), platform);
    }

    /**
     * Starts the platform's app with the shared image, then reports completion with code 200
     * (the SDK's success code).
     */
    public void directShare(Context context, SHARE_MEDIA platform,
            SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mImage.asFileImage()));
        if (mText != null)
            intent.putExtra(Intent.EXTRA_TEXT, mText);
        intent.setPackage(platform.appPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        listener.onComplete(platform, 200, null);
    }
}
