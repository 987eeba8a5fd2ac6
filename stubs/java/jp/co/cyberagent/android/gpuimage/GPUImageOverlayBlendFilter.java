package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for GPUImage's overlay blend (jp.co.cyberagent.android.gpuimage
 * .GPUImageOverlayBlendFilter), on the CPU: the overlay bitmap, stretched to the image's size, is
 * blended onto it in "overlay" mode (dark parts of the image darkened, light parts lightened), in
 * proportion to the overlay's alpha. Where the overlay is transparent the image stays as it is.
 */
public class GPUImageOverlayBlendFilter extends GPUImageFilter {
    private Bitmap mOverlay;

    public void setBitmap(Bitmap overlay) {
        mOverlay = overlay;
    }

    @Override
    Bitmap apply(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] base = new int[w * h];
        int[] over = new int[w * h];
        image.getPixels(base, 0, w, 0, 0, w, h);
        Bitmap.createScaledBitmap(mOverlay, w, h, true).getPixels(over, 0, w, 0, 0, w, h);
        for (int i = 0; i < base.length; i++) {
            int b = base[i];
            int o = over[i];
            float oa = Color.alpha(o) / 255f;
            base[i] = Color.argb(Color.alpha(b), blend(Color.red(b), Color.red(o), oa),
                    blend(Color.green(b), Color.green(o), oa), blend(Color.blue(b), Color.blue(o), oa));
        }
        return Bitmap.createBitmap(base, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Overlay of colour o (alpha oa) on base colour b, mixed by oa. */
    private static int blend(int b, int o, float oa) {
        float bf = b / 255f;
        float of = o / 255f;
        float overlay = bf < 0.5f ? 2 * bf * of : 1 - 2 * (1 - bf) * (1 - of);
        return Math.round((bf + (overlay - bf) * oa) * 255);
    }
}
