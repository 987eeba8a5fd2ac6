package com.mivilia.hgr.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo, fitted to the view, with an overlay on it that the user moves with one finger
 * and scales by pinching with two. The overlay's place is kept in photo pixels, so
 * CreatNewPhoto and getAllView give it at the photo's size, where the user put it.
 */
public class TouchImageView extends View {
    private final Bitmap mOverlay;
    private final Bitmap mPhoto;
    private final boolean mTiled;
    /** Overlay bitmap to photo pixels. */
    private final Matrix mOverlayMatrix = new Matrix();
    /** Photo pixels to view pixels. */
    private final Matrix mPhotoToView = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** Last touch point in photo pixels, null until the next move after fingers change. */
    private float[] mLastPoint;
    private float mLastSpread;

    /**
     * @param fitToPhoto true stretches the overlay over the whole photo at first (a screen that
     *                   covers it all); false puts it at its own size in the photo's middle
     * @param tiled      true repeats the overlay across the photo as a pattern, which moving
     *                   shifts and scaling makes coarser or finer; false shows it once
     */
    public TouchImageView(Context context, Bitmap overlay, Bitmap photo, boolean fitToPhoto,
            boolean tiled) {
        super(context);
        mOverlay = overlay;
        mPhoto = photo;
        mTiled = tiled;
        if (fitToPhoto) {
            mOverlayMatrix.setRectToRect(new RectF(0, 0, overlay.getWidth(), overlay.getHeight()),
                    new RectF(0, 0, photo.getWidth(), photo.getHeight()), Matrix.ScaleToFit.FILL);
        } else {
            mOverlayMatrix.setTranslate((photo.getWidth() - overlay.getWidth()) / 2f,
                    (photo.getHeight() - overlay.getHeight()) / 2f);
        }
    }

    /**
     * Makes the overlay half transparent, on screen and in what CreatNewPhoto and getAllView give.
     */
    public void setAlpha() {
        mPaint.setAlpha(128);
        invalidate();
    }

    /**
     * The overlay as placed, on a transparent bitmap of the photo's size.
     */
    public Bitmap CreatNewPhoto() {
        Bitmap result = Bitmap.createBitmap(mPhoto.getWidth(), mPhoto.getHeight(),
                Bitmap.Config.ARGB_8888);
        drawOverlay(new Canvas(result));
        return result;
    }

    /**
     * The photo with the overlay drawn on it as placed, at the photo's size.
     */
    public Bitmap getAllView() {
        Bitmap result = Bitmap.createBitmap(mPhoto.getWidth(), mPhoto.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(mPhoto, 0, 0, null);
        drawOverlay(canvas);
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPhotoToView.setRectToRect(new RectF(0, 0, mPhoto.getWidth(), mPhoto.getHeight()),
                new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(mPhotoToView);
        canvas.clipRect(0, 0, mPhoto.getWidth(), mPhoto.getHeight());
        canvas.drawBitmap(mPhoto, 0, 0, null);
        drawOverlay(canvas);
        canvas.restore();
    }

    /**
     * One finger moves the overlay; with two, it follows their midpoint and scales with their
     * spread.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        Matrix viewToPhoto = new Matrix();
        mPhotoToView.invert(viewToPhoto);
        float[] point = {x, y};
        viewToPhoto.mapPoints(point);
        float spread = count > 1
                ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                : 0;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mLastPoint != null) {
                    mOverlayMatrix.postTranslate(point[0] - mLastPoint[0], point[1] - mLastPoint[1]);
                    if (spread > 0 && mLastSpread > 0)
                        mOverlayMatrix.postScale(spread / mLastSpread, spread / mLastSpread,
                                point[0], point[1]);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The lifted finger still counts in this event: start afresh on the next move.
                point = null;
                break;
        }
        mLastPoint = point;
        mLastSpread = spread;
        return true;
    }

    /** The overlay in photo pixels: once, or repeated over the photo when tiled. */
    private void drawOverlay(Canvas canvas) {
        if (mTiled) {
            BitmapShader shader = new BitmapShader(mOverlay, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            shader.setLocalMatrix(mOverlayMatrix);
            mPaint.setShader(shader);
            canvas.drawRect(0, 0, mPhoto.getWidth(), mPhoto.getHeight(), mPaint);
            mPaint.setShader(null);
        } else {
            canvas.drawBitmap(mOverlay, mOverlayMatrix, mPaint);
        }
    }
}
