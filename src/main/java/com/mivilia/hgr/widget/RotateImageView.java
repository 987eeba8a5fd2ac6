/*
 * Shows a bitmap stretched into a square as wide as the display, and can replace it with a
 * rotated, centre-cropped copy. rotate() turns the source into a larger bitmap that holds the
 * whole turned image, cuts the biggest centred square that holds no empty corners, keeps it in
 * result and redraws. onDraw shows the untouched source while the angle is exactly 0, otherwise
 * that crop. save() hands back the crop once any rotation has run, else the source.
 */
package com.mivilia.hgr.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
public class RotateImageView extends ImageView {

    private Bitmap tmpBmp, result;
    private float degree;
    Bitmap src = null;
    RectF rect = null;
    private Paint mPaint;
    private int width;
    private int height;
    private RectF destRect;

    public RotateImageView(Activity activity, final Bitmap image) {
        super(activity);
        this.src = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both sides use widthPixels, so any aspect ratio is drawn into a square.
        this.destRect = new RectF(0, 0, dm.widthPixels, dm.widthPixels);
        this.mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public void rotate(float degree) {
        this.degree = degree;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree, width / 2, height / 2);
        // A rotating matrix makes createBitmap return a bitmap sized to the rotated bounds, so
        // tmpBmp is usually larger than src.
        this.tmpBmp = Bitmap.createBitmap(src, 0, 0, width, height, matrix,
                true);
        // Half side of the square that fits inside the rotated image, cropped around its centre
        double radian = Math.toRadians(degree);
        // At 45 degrees with a shorter side of 1000 the divisor is about 1.414, giving half side
        // 353 and a 706-pixel square; at 0 degrees it is the full shorter side.
        double halfSide = Math.min(width, height) / 2.0
                / (Math.abs(Math.cos(radian)) + Math.abs(Math.sin(radian)));
        // Truncating rounds down, so the crop never reaches past the rotated content; 353.5
        // becomes 353.
        int intHalfSide = (int) halfSide;
        // The crop is centred on tmpBmp, not src, because rotation moved the centre.
        int centerX = tmpBmp.getWidth() / 2;
        int centerY = tmpBmp.getHeight() / 2;
        result = Bitmap.createBitmap(tmpBmp, centerX - intHalfSide, centerY - intHalfSide, intHalfSide * 2,
                intHalfSide * 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Exact float comparison: only a 0 angle shows src, even if an earlier rotation left a
        // result.
        if(degree == 0) {
            canvas.drawBitmap(src, null, destRect, mPaint);
        } else if (result != null) {
            canvas.drawBitmap(result, null, destRect, mPaint);
        }
        canvas.save();

    }

    /**
     * After a rotation back to 0, the result is still returned, here the centred square of the
     * full shorter side.
     */
    public Bitmap save() {
        if (result != null) {
            return result;
        } else {
            return src;
        }
    }

}
