package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Stand-in for GPUImage's RGB filter (jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter), on
 * the CPU: multiplies red, green and blue by their gains (1 leaves a channel as it is).
 */
public class GPUImageRGBFilter extends GPUImageFilter {
    private float mRed;
    private float mGreen;
    private float mBlue;

    public GPUImageRGBFilter() {
        this(1f, 1f, 1f);
    }

    public GPUImageRGBFilter(float red, float green, float blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    public void setRed(float red) {
        mRed = red;
    }

    public void setGreen(float green) {
        mGreen = green;
    }

    public void setBlue(float blue) {
        mBlue = blue;
    }

    @Override
    Bitmap apply(Bitmap image) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(mRed, mGreen, mBlue, 1f);
        return applyColorMatrix(image, matrix);
    }
}
