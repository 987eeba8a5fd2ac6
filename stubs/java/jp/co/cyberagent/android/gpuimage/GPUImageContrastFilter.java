package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Stand-in for GPUImage's contrast filter (jp.co.cyberagent.android.gpuimage
 * .GPUImageContrastFilter), on the CPU: spreads colours away from mid-grey by contrast (1 leaves
 * the image as it is, below 1 flattens it).
 */
public class GPUImageContrastFilter extends GPUImageFilter {
    private float mContrast = 1f;

    public void setContrast(float contrast) {
        mContrast = contrast;
    }

    @Override
    Bitmap apply(Bitmap image) {
        float c = mContrast;
        float add = 127.5f * (1 - c);
        return applyColorMatrix(image, new ColorMatrix(new float[] {
                c, 0, 0, 0, add,
                0, c, 0, 0, add,
                0, 0, c, 0, add,
                0, 0, 0, 1, 0 }));
    }
}
