package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Stand-in for GPUImage's saturation filter (jp.co.cyberagent.android.gpuimage
 * .GPUImageSaturationFilter), on the CPU: 0 is grey, 1 leaves the image as it is, 2 doubles the
 * colour.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {
    private float mSaturation;

    public GPUImageSaturationFilter(float saturation) {
        mSaturation = saturation;
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
    }

    @Override
    Bitmap apply(Bitmap image) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(mSaturation);
        return applyColorMatrix(image, matrix);
    }
}
