package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Stand-in for GPUImage's white balance filter (jp.co.cyberagent.android.gpuimage
 * .GPUImageWhiteBalanceFilter), on the CPU: a temperature above 5000 K warms the image (more red,
 * less blue), below it cools it, and 5000 leaves it as it is. 2000 K and 8000 K are the ends
 * (blue or red changed by a fifth).
 */
public class GPUImageWhiteBalanceFilter extends GPUImageFilter {
    private float mTemperature = 5000f;

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    @Override
    Bitmap apply(Bitmap image) {
        float warmth = (mTemperature - 5000f) / 3000f * 0.2f;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(1 + warmth, 1f, 1 - warmth, 1f);
        return applyColorMatrix(image, matrix);
    }
}
