package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Stand-in for GPUImage's brightness filter (jp.co.cyberagent.android.gpuimage
 * .GPUImageBrightnessFilter), on the CPU: adds brightness (-1..1, 0 leaves the image as it is)
 * to red, green and blue.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float mBrightness = 0f;

    public void setBrightness(float brightness) {
        mBrightness = brightness;
    }

    @Override
    Bitmap apply(Bitmap image) {
        float add = mBrightness * 255;
        return applyColorMatrix(image, new ColorMatrix(new float[] {
                1, 0, 0, 0, add,
                0, 1, 0, 0, add,
                0, 0, 1, 0, add,
                0, 0, 0, 1, 0 }));
    }
}
