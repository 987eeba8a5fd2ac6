/*
 * Captures a square photo with the front or rear camera, or lets the user pick one from the
 * gallery, and hands it to the photo editor. The preview sits inside a square frame. Switching
 * cameras tears down and rebuilds the preview view and its host, and the flash label and its
 * dimmed look follow the chosen camera. Captured bytes arrive in the host's saveImage and picked
 * images in onActivityResult. Both paths decode a downsampled bitmap, crop its centered square,
 * compress it to JPEG and pass the bytes to the editor through a static field before starting it.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.flurry.android.FlurryAgent;
import com.mivilia.hgr.widget.SquareFrame;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Use CameraView from the commonsware library for camera capturing
 * <p/>
 * For rear facing camera, enable flash mode
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * Bundle key for the front-camera choice, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_USE_FFC = "k_use_ffc";
    /**
     * Request code for the gallery chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_PICK_PHOTO = 101;

    /**
     * Replaced with a new instance on every camera switch, so this field always holds the current
     * preview.
     */
    private CameraView mCamera;
    private SquareFrame mSquare;
    /**
     * Starts on the front camera unless saved state says otherwise. The click listener reads it to
     * decide on flash, and saveImage reads it to decide on downsampling.
     */
    private boolean mUseFFC = true;
    /**
     * Cycles through auto, on and off. It applies only to rear-camera shots and is reset to on
     * whenever the user switches to the rear camera.
     */
    private String flashMode = "on";            // default flash mode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        customizeActionBar();

        // On recreation the saved camera choice is restored before the host is built, so the same
        // camera comes back.
        if (savedInstanceState != null)
            mUseFFC = savedInstanceState.getBoolean(KEY_USE_FFC);

        mCamera = new CameraView(CameraActivity.this);
        // The host is built with full-bleed preview and the current camera choice, and the same
        // steps are repeated on every camera switch.
        SimpleCameraHost.Builder builder = new SimpleCameraHost.Builder(new HGRCameraHost(this));
        builder.useFrontFacingCamera(mUseFFC);

        // disable flash button when ffc selected
        enableFlashMode(!mUseFFC);
        mCamera.setHost(builder.useFullBleedPreview(true).build());

        mSquare = (SquareFrame)this.findViewById(R.id.camera_preview);
        mSquare.addView(mCamera, 0);    // add only once, to 1st child
        // don't rotate
        mCamera.lockToLandscape(false);
        // start auto focus
        mCamera.autoFocus();

        // A single listener serves all five clickable views and dispatches on the view id.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.take_picture:
                        try {
                            // The front camera ignores flashMode entirely; in either branch the
                            // captured image comes back through HGRCameraHost.saveImage.
                            if (mUseFFC) {
                                // front facing camera: no flash mode
                                mCamera.takePicture(false, true);
                            }
                            else {
                                // rear facing camera: use the selected flash mode
                                PictureTransaction pt = new PictureTransaction(mCamera.getHost());
                                pt.flashMode(flashMode);
                                mCamera.takePicture(pt);
                            }
                        }
                        catch(IllegalStateException e) {    // failed to take picture
                            // If the camera cannot take a picture at that moment, the exception is
                            // only logged and no photo is produced.
                            e.printStackTrace();
                        }
                        break;
                    case R.id.action_bar_camera_switch:
                        // The choice is flipped first because the flash updates and the new host
                        // below both read the new value.
                        mUseFFC = !mUseFFC;

                        // enable/disable flash mode button when front-/rear- facing camera
                        if (!mUseFFC) {
                            enableFlashMode(true);
                            // switch to "on" mode by default
                            switchFlashMode("on");
                        }
                        else
                            enableFlashMode(false);

                        // re-setup host and camera
                        mCamera.onPause();
                        // Pausing the old view and resuming the new one repeat what onPause and
                        // onResume do, because the activity itself stays resumed during the
                        // switch.
                        mSquare.removeView(mCamera);
                        mCamera = new CameraView(CameraActivity.this);
                        SimpleCameraHost.Builder secondBuilder =
                                new SimpleCameraHost.Builder(new HGRCameraHost(CameraActivity.this));

                        secondBuilder.useFrontFacingCamera(mUseFFC);
                        mCamera.setHost(secondBuilder.useFullBleedPreview(true).build());
                        mCamera.lockToLandscape(false);
                        mCamera.onResume();
                        // Orientation is forced back to portrait after the resume, just as in
                        // onResume.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // Index 0 places the preview beneath the frame's other children, as in
                        // onCreate.
                        mSquare.addView(mCamera, 0);
                        break;
                    case R.id.camera_preview:   // refocus on tap
                        if (mCamera != null) {
                            // Focus is cancelled first so that a tap restarts any focus already in
                            // progress.
                            mCamera.cancelAutoFocus();
                            mCamera.autoFocus();
                        }
                        break;
                    case R.id.last_photo:
                        // Opens a chooser for any image type; the result is handled in
                        // onActivityResult.
                        Intent intent = Intent.createChooser(
                                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                                "Choose a photo");
                        startActivityForResult(intent, REQUEST_PICK_PHOTO);
                        break;
                    // The flash control cycles modes only on the rear camera; on the front camera
                    // a tap changes nothing.
                    case R.id.flash_switch:
                        // switch flash mode when not front facing camera
                        if (!mUseFFC)
                            switchFlashMode();
                        break;
                }
            }
        };
        findViewById(R.id.take_picture).setOnClickListener(listener);
        findViewById(R.id.action_bar_camera_switch).setOnClickListener(listener);
        findViewById(R.id.last_photo).setOnClickListener(listener);
        findViewById(R.id.flash_switch).setOnClickListener(listener);
        findViewById(R.id.camera_preview).setOnClickListener(listener);

        // Fills the gallery button with a thumbnail of the newest photo on the device.
        showLastPhoto();

        FlurryAgent.logEvent("camera");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is resumed after super here and paused before super in onPause, keeping the
        // camera within the activity's resumed period.
        mCamera.onResume();
        mCamera.lockToLandscape(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        mCamera.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_USE_FFC, mUseFFC);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // try-with-resources closes the stream whether decoding succeeds or throws.
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Picked photos are always decoded at half width and height, a quarter of the
                    // pixels. Content that is no image decodes to null and is not edited.
                    opts.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                    if (bitmap != null) {
                        squareAndEdit(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Custom host for configuring camera settings
     */
    private class HGRCameraHost extends SimpleCameraHost {
        private Context mContext;

        public HGRCameraHost(final Context context) {
            super(context);
        }

        @Override
        public boolean mirrorFFC() {
            // Front-camera mirroring is always on, except when the manufacturer string is exactly
            // samsung, where the library default is kept.
            boolean ret = true;
            if (Build.MANUFACTURER.equals("samsung"))
                ret = super.mirrorFFC();

            return ret;
        }

        @Override
        public void saveImage(PictureTransaction xact, byte[] image) {
            Bitmap bitmap;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inMutable = false;

            // downsample rear camera photos depending on their size
            if (!mUseFFC) {
                // Rear shots are downsampled by JPEG byte size. Example: a 6,000,000-byte image is
                // at least 5038848 but under 12780288, so the sample size is 4 and a 4000x3000
                // frame decodes at 1000x750. Front shots keep the default and decode at full size.
                if (image.length >= 12780288)   // ~12.2 MB
                    opts.inSampleSize = 8;
                else
                if (image.length >= 5038848)  // ~4.8 MB
                    opts.inSampleSize = 4;
                else
                    opts.inSampleSize = 2;  // default
            }

            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, opts);
            squareAndEdit(bitmap);
        }

        @Override
        public void onCameraFail(CameraHost.FailureReason failureReason) {
            super.onCameraFail(failureReason);
        }
    }

    /**
     * Change default action bar to custom action bar
     */
    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // A cross icon replaces the up arrow, and the camera action bar layout is shown
            // instead of a title.
            actionBar.setHomeAsUpIndicator(R.drawable.navigation_cross);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // custom actionbar
            actionBar.setDisplayShowCustomEnabled(true);    // set action bar customizable
            actionBar.setDisplayShowTitleEnabled(false);    // disable title display by default
            // inflate custom layout
            actionBar.setCustomView(R.layout.actionbar_camera);
        }
    }

    /**
     * Handle action bar home event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Up closes the camera screen; other items use the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        }
        else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    /**
     * Load last photo from default album
     */
    private void showLastPhoto() {
        ImageView ivLastPhoto = (ImageView)findViewById(R.id.last_photo);

        // query to get last photo
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };
        // Rows are sorted newest first by DATE_TAKEN, so the first row is the latest photo, and
        // column 0 is its file path from DATA.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // A null or empty cursor, or a path with no file behind it, leaves the thumbnail as the
        // layout set it.
        if (cursor != null && cursor.moveToFirst()) {
            String imagePath = cursor.getString(0);
            File file = new File(imagePath);

            if (file.exists()) {
                // Picasso loads it asynchronously as a 100x100 center-cropped thumbnail.
                Picasso.with(this).load(file).resize(100, 100).centerCrop().into(ivLastPhoto);
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Switch between auto/on/off mode of flash
     */
    private void switchFlashMode() {
        // The cycle runs auto to on, on to off, off to auto; any other value stays as it is, and
        // the label is refreshed anyway.
        if ("auto".equals(flashMode))
            flashMode = "on";
        else if ("on".equals(flashMode))
            flashMode = "off";
        else if ("off".equals(flashMode))
            flashMode = "auto";

        switchFlashMode(flashMode);
    }

    /**
     * Switch to specific mode of flash
     */
    private void switchFlashMode(final String mode) {
        // The stored mode and the visible label change together, so the label shows what the next
        // rear-camera shot will use.
        flashMode = mode;

        TextView tvFlash = (TextView)findViewById(R.id.flash_mode);
        tvFlash.setText(flashMode);
    }

    /**
     * Change alpha to indicate flash mode enabled/disabled
     */
    private void enableFlashMode(boolean enable) {
        View view = findViewById(R.id.flash_switch);

        // Only the look changes and the view stays clickable; the front-camera check in the click
        // handler is what actually blocks flash switching.
        if (enable)
            view.setAlpha(1f);
        else
            view.setAlpha(0.3f);
    }

    /**
     * Square bitmap, and start photo editing activity
     */
    private void squareAndEdit(Bitmap bitmap) {
        // The square is compressed as a quality-90 JPEG, and the bytes are placed in the editor's
        // static field before the editor activity is started.
        Bitmap squareBitmap = getSquareBitmap(bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        squareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        PhotoEditActivity.sImageData = out.toByteArray();
        Intent intent = new Intent(CameraActivity.this, PhotoEditActivity.class);
        startActivity(intent);
    }

    /**
     * Get a centered square bitmap from the input
     */
    private Bitmap getSquareBitmap(Bitmap bitmap) {
        Bitmap result;

        // The middle square is cropped along the longer side. Example: 1000x750 gives x = 500 -
        // 375 = 125 and y = 0, for a 750x750 result; 750x1000 gives x = 0 and y = 125. A square
        // input takes the first branch with offset 0.
        if (bitmap.getWidth() >= bitmap.getHeight())
            result = Bitmap.createBitmap(bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight());
        else
            result = Bitmap.createBitmap(bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth());

        return result;
    }
}
