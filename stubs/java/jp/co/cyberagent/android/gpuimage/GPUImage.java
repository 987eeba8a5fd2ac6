package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for GPUImage's off-screen renderer (jp.co.cyberagent.android.gpuimage.GPUImage), which
 * needs OpenGL ES: here the image is run through the filter on the CPU (see GPUImageFilter).
 */
public class GPUImage {

    /** How an image is placed in a view of another shape: whole inside it, or filling it. */
    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    private Bitmap mImage;
    private GPUImageFilter mFilter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap image) {
        mImage = image;
    }

    /** Replaces the filter; one filter at a time. */
    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return mFilter.apply(mImage);
    }
}
