package com.umeng.socialize.instagram.media;

import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng social SDK's Instagram content
 * (com.umeng.socialize.instagram.media.InstagramShareContent): the image to post.
 */
public class InstagramShareContent {
    private final UMImage mImage;

    public InstagramShareContent(UMImage image) {
        mImage = image;
    }

    public UMImage getShareImage() {
        return mImage;
    }
}
