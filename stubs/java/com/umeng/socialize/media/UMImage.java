package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Umeng social SDK's shared image (com.umeng.socialize.media.UMImage), here an
 * image file on the device given by its path.
 */
public class UMImage {
    private final File mFile;

    public UMImage(Context context, String path) {
        mFile = new File(path);
    }

    public File asFileImage() {
        return mFile;
    }
}
