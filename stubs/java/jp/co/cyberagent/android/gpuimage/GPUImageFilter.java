package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Stand-in for GPUImage's filter base (jp.co.cyberagent.android.gpuimage.GPUImageFilter). The
 * library draws with OpenGL ES shaders, which the host can't run; here each filter works on the
 * CPU with android.graphics. This base filter leaves the image as it is.
 */
public class GPUImageFilter {

    /** The image with this filter's effect; the base filter gives back the image itself. */
    Bitmap apply(Bitmap image) {
        return image;
    }

    /** A new bitmap: image drawn through the colour matrix. */
    static Bitmap applyColorMatrix(Bitmap image, ColorMatrix matrix) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(image, 0, 0, paint);
        return result;
    }
}
