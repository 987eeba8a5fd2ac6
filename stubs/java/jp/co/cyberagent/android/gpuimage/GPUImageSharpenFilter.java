package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for GPUImage's sharpen filter (jp.co.cyberagent.android.gpuimage
 * .GPUImageSharpenFilter), on the CPU: each colour becomes centre * (1 + 4s) minus s times its four
 * neighbours. 0 leaves the image as it is, above 0 sharpens, and -0.25 averages the neighbours,
 * a blur.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {
    private float mSharpness = 0f;

    public void setSharpness(float sharpness) {
        mSharpness = sharpness;
    }

    @Override
    Bitmap apply(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        image.getPixels(in, 0, w, 0, 0, w, h);
        float s = mSharpness;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = in[y * w + x];
                int l = in[y * w + Math.max(x - 1, 0)];
                int r = in[y * w + Math.min(x + 1, w - 1)];
                int u = in[Math.max(y - 1, 0) * w + x];
                int d = in[Math.min(y + 1, h - 1) * w + x];
                out[y * w + x] = Color.argb(Color.alpha(c),
                        sharpen(s, Color.red(c), Color.red(l) + Color.red(r) + Color.red(u) + Color.red(d)),
                        sharpen(s, Color.green(c), Color.green(l) + Color.green(r) + Color.green(u) + Color.green(d)),
                        sharpen(s, Color.blue(c), Color.blue(l) + Color.blue(r) + Color.blue(u) + Color.blue(d)));
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int sharpen(float s, int centre, int neighbours) {
        int v = Math.round(centre * (1 + 4 * s) - neighbours * s);
        return Math.max(0, Math.min(255, v));
    }
}
