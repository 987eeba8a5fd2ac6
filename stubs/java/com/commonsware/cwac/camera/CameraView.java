package com.commonsware.cwac.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for CommonsWare's camera preview (com.commonsware.cwac.camera.CameraView). There is no
 * camera device here: the view films a scene of its own, a dark-blue-to-orange gradient with a
 * round mark a quarter of the way in from the left, red for the rear camera and green for the
 * front one. The preview shows it (the front one mirrored, as a mirror would), and takePicture
 * hands the host a JPEG of it: 1600x1200 from the rear camera and 640x480 from the front one,
 * upright for the screen's orientation, mirrored when the host mirrors front pictures, and
 * brighter when the flash fires.
 */
public class CameraView extends View {
    private static final int MARK_REAR = 0xFFE53935;
    private static final int MARK_FRONT = 0xFF43A047;
    /** White laid over the frame when the flash fires. */
    private static final int FLASH_LIGHT = 0x70FFFFFF;

    private CameraHost mHost;
    private boolean mInPreview;
    private boolean mFocusing;
    private boolean mLandscapeLocked;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CameraView(Context context) {
        super(context);
    }

    public void setHost(CameraHost host) {
        mHost = host;
    }

    public CameraHost getHost() {
        return mHost;
    }

    /** Starts the preview. */
    public void onResume() {
        mInPreview = true;
        invalidate();
    }

    /** Stops the preview; pictures can't be taken until onResume. */
    public void onPause() {
        mInPreview = false;
        mFocusing = false;
        invalidate();
    }

    /** True keeps the activity in landscape; false lets it follow the device. */
    public void lockToLandscape(boolean enable) {
        mLandscapeLocked = enable;
        ((Activity) getContext()).setRequestedOrientation(enable
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Focuses while the preview runs (shown as a frame in the middle); ignored otherwise. */
    public void autoFocus() {
        if (mInPreview) {
            mFocusing = true;
            invalidate();
        }
    }

    public void cancelAutoFocus() {
        mFocusing = false;
        invalidate();
    }

    /** Takes a picture without flash and hands its JPEG to the host. */
    public void takePicture(boolean needBitmap, boolean needByteArray) {
        takePicture(new PictureTransaction(mHost));
    }

    /**
     * Takes a picture with the transaction's flash mode and hands its JPEG to the transaction's
     * host. The stand-in's scene is dim, so "auto" fires the flash as "on" does.
     *
     * @throws IllegalStateException when the preview is not running
     */
    public void takePicture(PictureTransaction xact) {
        if (!mInPreview)
            throw new IllegalStateException("Preview mode must have started before you can take a picture");

        boolean front = mHost.useFrontFacingCamera();
        int longSide = front ? 640 : 1600;
        int shortSide = front ? 480 : 1200;
        boolean landscape = mLandscapeLocked || getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int width = landscape ? longSide : shortSide;
        int height = landscape ? shortSide : longSide;

        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        drawScene(canvas, width, height, front, front && xact.host.mirrorFFC());
        if ("on".equals(xact.flashMode) || "auto".equals(xact.flashMode))
            canvas.drawColor(FLASH_LIGHT);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        xact.host.saveImage(xact, out.toByteArray());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (!mInPreview || mHost == null)
            return;

        // The frame's shape is the picture's (4:3); full bleed scales it to cover the view,
        // otherwise to fit inside it.
        boolean landscape = getWidth() > getHeight();
        float frameW = landscape ? 4 : 3;
        float frameH = landscape ? 3 : 4;
        float scale = mHost.useFullBleedPreview()
                ? Math.max(getWidth() / frameW, getHeight() / frameH)
                : Math.min(getWidth() / frameW, getHeight() / frameH);
        int w = Math.round(frameW * scale);
        int h = Math.round(frameH * scale);

        canvas.save();
        canvas.translate((getWidth() - w) / 2f, (getHeight() - h) / 2f);
        boolean front = mHost.useFrontFacingCamera();
        drawScene(canvas, w, h, front, front);
        canvas.restore();

        if (mFocusing) {
            mPaint.setShader(null);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            mPaint.setColor(Color.WHITE);
            float half = Math.min(getWidth(), getHeight()) / 8f;
            canvas.drawRect(getWidth() / 2f - half, getHeight() / 2f - half,
                    getWidth() / 2f + half, getHeight() / 2f + half, mPaint);
        }
    }

    /** The filmed scene in a width x height frame, its mark on the right when mirrored. */
    private void drawScene(Canvas canvas, int width, int height, boolean front, boolean mirror) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(new LinearGradient(0, 0, 0, height, 0xFF1A237E, 0xFFFF8F00,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, mPaint);
        mPaint.setShader(null);
        mPaint.setColor(front ? MARK_FRONT : MARK_REAR);
        canvas.drawCircle(mirror ? width * 3 / 4f : width / 4f, height / 2f,
                Math.min(width, height) / 6f, mPaint);
    }
}
