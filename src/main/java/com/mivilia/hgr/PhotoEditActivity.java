/*
 * Decodes the image bytes handed over in sImageData into a working bitmap, shows it in a
 * GPUImageView, and lets the user apply edits (adjustable GPU filters, crop, rotate) or filters
 * (overlay masks placed in a TouchImageView, or seek-bar-driven bitmap effects). Picking an option
 * records it in mCurrentEditMode or mCurrentFilterMode and swaps the bottom bar for an editing
 * block with cancel and confirm. Confirm bakes the result into the GPU view and sets isChanged,
 * and cancel or the home button calls revertEdit to go back to the working bitmap. A single seek
 * bar serves every adjustable mode, and onProgressChanged routes each change by the current mode.
 * The done button saves the rendered image to the pictures folder and opens a share dialog with
 * the saved file's Uri.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.flurry.android.FlurryAgent;
import com.mivilia.hgr.filter.RBGFilter;
import com.mivilia.hgr.filter.SwingRingFilter;
import com.mivilia.hgr.filter.TouchImageView;
import com.mivilia.hgr.fragment.ShareDialogFragment;
import com.mivilia.hgr.util.GPUImageFilterUtils;
import com.mivilia.hgr.util.TimeUtils;
import com.mivilia.hgr.widget.EditOptionView;
import com.mivilia.hgr.widget.FilterOptionView;
import com.mivilia.hgr.widget.RotateImageView;
import com.mivilia.hgr.widget.ShareOptionView;

import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the seek bar listener itself so one SeekBar can drive filter strength, rotation angle
 * and the two background bitmap effects, with the current mode fields deciding which one reacts.
 */
public class PhotoEditActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Must be set before the activity is created. onCreate decodes it into mEditingBitmap, and
     * revertEdit decodes it again once a crop or rotate has replaced the working bitmap. If it is
     * null nothing is decoded and mEditingBitmap stays null.
     */
    public static byte[] sImageData;

    private GPUImageView mGPUImageView;
    /**
     * Non-null only between switchFilterTo and the next bottom-bar click, because the main click
     * listener clears both this and mFilterAdjuster.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilterUtils.FilterAdjuster mFilterAdjuster;
    private CropImageView mCropPhoto;
    private FrameLayout frameLayout;
    private LinearLayout mOptionContainer;
    /**
     * Base image that every mask, effect, crop and rotate starts from. Crop and rotate replace it,
     * while confirming a filter only changes the image shown in the GPU view and leaves this
     * bitmap as it was.
     */
    private Bitmap mEditingBitmap;
    private TextView mTvTitle;
    private SeekBar mSeekBar;
    /**
     * Each of showEditOptions and showFilterOptions clears the other mode field, so only the mode
     * belonging to the option row currently shown can be non-null.
     */
    private EditOptionView.Option mCurrentEditMode;
    private FilterOptionView.Option mCurrentFilterMode;
    /**
     * Set by confirmEdit and by moving an adjustable filter away from DEF_PROGRESS, and cleared by
     * revertEdit. While it is true the home button reverts instead of finishing.
     */
    private boolean isChanged = false;
    /**
     * Tells revertEdit that mEditingBitmap no longer matches sImageData, so the original must be
     * decoded again instead of reusing the current bitmap.
     */
    private boolean baseBitmapChanged = false;
    /**
     * Midpoint of the seek bar. Adjustable filters start here and rotation treats it as zero
     * degrees.
     */
    public static final int DEF_PROGRESS = 50;

    /**
     * Overlay view for the current mask filter; confirmEdit reads its composited output.
     */
    private TouchImageView touchImageView;
    /**
     * Created by startRotate and used by onRotateSeekbar and saveRotate.
     */
    private RotateImageView rotateImageView;
    /**
     * The order matters: customizeActionBar must run before the performClick below, because
     * showFilterOptions writes to mTvTitle, which is assigned there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        customizeActionBar();
        mGPUImageView = (GPUImageView) findViewById(R.id.photo);
        // CENTER_INSIDE fits the whole photo in the view without cropping. revertEdit and the crop
        // and rotate saves set it back after filter confirms switch to CENTER_CROP.
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mCropPhoto = (CropImageView) findViewById(R.id.photo_crop);
        mOptionContainer = (LinearLayout) findViewById(R.id.options_container);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        frameLayout = (FrameLayout) findViewById(R.id.lf_content);
        // When no bytes were passed, the view starts empty and every later mode works on a null
        // bitmap.
        if (sImageData != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            mEditingBitmap = BitmapFactory.decodeByteArray(sImageData, 0, sImageData.length, opts);
            mGPUImageView.setImage(mEditingBitmap);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the filter and its adjuster on every bottom-bar tap stops later seek
                // bar moves from adjusting a filter the user has already left.
                mFilter = null;
                mFilterAdjuster = null;
                switch (v.getId()) {
                    case R.id.action_bar_done:
                        showShareOptions();
                        break;
                    case R.id.edit:
                        showEditOptions();
                        break;
                    case R.id.filter:
                        showFilterOptions();
                        break;
                    case R.id.cancel:
                        cancelEdit();
                        break;
                    case R.id.confirm:
                        confirmEdit();
                        break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.action_bar_done).setOnClickListener(listener);
        findViewById(R.id.edit).setOnClickListener(listener);
        findViewById(R.id.filter).setOnClickListener(listener);
        findViewById(R.id.cancel).setOnClickListener(listener);
        findViewById(R.id.confirm).setOnClickListener(listener);

        // Going through performClick runs the shared listener, so the screen opens in exactly the
        // state a tap on Filter produces, with the filter row built and selected.
        findViewById(R.id.filter).performClick();

        FlurryAgent.logEvent("photo edit");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * mTvTitle is assigned only when a support action bar exists, and both option-row builders
     * call setText on it.
     */
    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_photo_edit);
            mTvTitle = (TextView) findViewById(R.id.action_bar_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnFlag = true;
        if (item.getItemId() == android.R.id.home) {
            if (isChanged) {
                revertEdit();
            } else {
                finish();
            }
        } else {
            returnFlag = super.onOptionsItemSelected(item);
        }
        return returnFlag;
    }

    /**
     * Rebuilds the option row from scratch. It adds one EditOptionView per enum constant in
     * declaration order, each with weight 1.0 so they share the width equally, and 5-pixel
     * margins.
     */
    private void showEditOptions() {
        mCurrentFilterMode = null;

        findViewById(R.id.edit_or_filter_block).setVisibility(View.VISIBLE);
        findViewById(R.id.editing_block).setVisibility(View.GONE);
        mTvTitle.setText(R.string.edit);
        TextView tvEdit = (TextView) findViewById(R.id.edit);
        tvEdit.setTextColor(getResources().getColor(R.color.text_green));
        tvEdit.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.photo_edit_selected), null, null);

        TextView tvFilter = (TextView) findViewById(R.id.filter);
        tvFilter.setTextColor(getResources().getColor(R.color.text_white));
        tvFilter.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.photo_filter), null, null);

        mOptionContainer.removeAllViews();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditOptionView optionView = (EditOptionView) v;
                EditOptionView.Option option = optionView.getOption();
                switchEditOption(option);
            }
        };

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(5, 5, 5, 5);
        for (EditOptionView.Option eo : EditOptionView.Option.values()) {
            EditOptionView view = new EditOptionView(this, eo);
            view.setOnClickListener(listener);
            mOptionContainer.addView(view, params);
        }
    }

    /**
     * Mirror of showEditOptions for filters. It clears the edit mode, highlights the Filter tab
     * and fills the row with one FilterOptionView per enum constant.
     */
    private void showFilterOptions() {
        mCurrentEditMode = null;
        findViewById(R.id.edit_or_filter_block).setVisibility(View.VISIBLE);
        findViewById(R.id.editing_block).setVisibility(View.GONE);
        mTvTitle.setText(R.string.filter);
        TextView tvFilter = (TextView) findViewById(R.id.filter);
        tvFilter.setTextColor(getResources().getColor(R.color.text_green));
        tvFilter.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.photo_filter_selected), null, null);

        TextView tvEdit = (TextView) findViewById(R.id.edit);
        tvEdit.setTextColor(getResources().getColor(R.color.text_white));
        tvEdit.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.photo_edit), null, null);

        mOptionContainer.removeAllViews();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterOptionView filter = (FilterOptionView) v;
                FilterOptionView.Option option = filter.getOption();

                switchFilterOption(option);
            }


        };

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(5, 5, 5, 5);
        for (FilterOptionView.Option eo : FilterOptionView.Option.values()) {
            FilterOptionView view = new FilterOptionView(this, eo);
            view.setOnClickListener(listener);
            mOptionContainer.addView(view, params);
        }
    }

    /**
     * Saves what the GPU view currently renders, with its active filter, as a 640x640 image in a
     * "PhotoEdits" pictures folder, named from the current time. The share dialog opens only in
     * the save callback, so the Uri it shares already points at the written file.
     */
    private void showShareOptions() {
        mGPUImageView.saveToPictures("PhotoEdits", TimeUtils.convertDateToFilenameString(new Date()) + ".jpg", 640, 640, new GPUImageView.OnPictureSavedListener() {

            @Override
            public void onPictureSaved(final Uri uri) {
                final ShareDialogFragment shareFragment = ShareDialogFragment.newInstance();
                shareFragment.setOnSelectListener(new ShareDialogFragment.OnSelectListener() {

                    @Override
                    public void onSelect(ShareOptionView.Option option) {
                        shareFragment.shareTo(uri, option);
                    }

                    @Override
                    public void onSelectOrb() {
                        shareFragment.sendToOrb(uri);
                    }
                });
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                shareFragment.show(ft, "share_dialog");
            }
        });
    }

    /**
     * Options fall into two groups. Mask options hide the GPU view, clear frameLayout and place a
     * new TouchImageView holding a mask drawable plus mEditingBitmap, with no seek bar. RGB_SHIFT
     * and DISTORTION keep the GPU view, show the seek bar and reset it to 0. The mode is stored
     * first so that onProgressChanged, triggered by setProgress, sees the new mode.
     */
    private void switchFilterOption(FilterOptionView.Option option) {
        mCurrentFilterMode = option;
        switch (option) {
            case POLYGON:
                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(
                        getResources(), R.drawable.polygon_mask_overlay),
                        mEditingBitmap, false,true);
                frameLayout.addView(touchImageView);

                break;
            case CHROME_MASK:
                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.chrome_mask), mEditingBitmap, false,false);
                frameLayout.addView(touchImageView);

                break;
            case HALF_TONE:
                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.tron_half_tone3), mEditingBitmap, true,false);
                touchImageView.setAlpha();
                frameLayout.addView(touchImageView);
                break;
            case ROBOT_EYE:
                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                Matrix matrix = new Matrix();
                // Scales the eye drawable to twice its size before use. A 100x80 decode, for
                // example, becomes 200x160, and passing true to createBitmap filters the result
                // while scaling.
                matrix.postScale(2, 2);
                Bitmap eyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.robotic_eye);
                Bitmap scaledEyeBitmap = Bitmap.createBitmap(eyeBitmap, 0, 0, eyeBitmap.getWidth(), eyeBitmap.getHeight(), matrix, true);
                touchImageView = new TouchImageView(this, scaledEyeBitmap, mEditingBitmap, false,false);
                frameLayout.addView(touchImageView);
                break;
            case DIGITAL_MESH:
                showEditingBlock(false);

                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.digital_mesh), mEditingBitmap, false,false);
                touchImageView.setAlpha();
                frameLayout.addView(touchImageView);
                break;
            case DOT_MATRIX:
                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.dot_mask5), mEditingBitmap, false,true);
                touchImageView.setAlpha();
                frameLayout.addView(touchImageView);


                break;
            case ROBOT_FACE:

                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.half_robot), mEditingBitmap, false,false);

                frameLayout.addView(touchImageView);
                break;

            case RGB_SHIFT:
                showEditingBlock(true);
                mGPUImageView.setVisibility(View.VISIBLE);
                // Shows the unprocessed base bitmap until the first seek bar update replaces it.
                mGPUImageView.setImage(mEditingBitmap);

                RBGFilter.initRBGFilter(this, mEditingBitmap, 50);

                frameLayout.removeAllViews();
                // If the bar was not already at 0, this fires onProgressChanged, which with the
                // mode now RGB_SHIFT calls onRgbSeekBar(0). If it was already at 0, no callback
                // fires and the base image set above stays in view.
                mSeekBar.setProgress(0);
                break;
            case DISTORTION:
                showEditingBlock(true);
                mGPUImageView.setVisibility(View.VISIBLE);
                mGPUImageView.setImage(mEditingBitmap);

                frameLayout.removeAllViews();
                // Same reset as RGB_SHIFT. A change to 0 reaches onSwingSeekbar through
                // onProgressChanged.
                mSeekBar.setProgress(0);
                break;
            case SPIRAL:
                showEditingBlock(false);
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.GONE);
                touchImageView = new TouchImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.spiral_mask), mEditingBitmap, false,false);
                touchImageView.setAlpha();
                frameLayout.addView(touchImageView);
                break;


            default:
                break;
        }
    }

    // Holds back seek bar updates while the previous one is still being applied; the last value
    // is applied once it is done.
    private boolean isRun = false;

    /**
     * Builds the effect bitmap on a worker thread and posts it back to the GPU view's UI thread.
     * While a build is running, isRun makes further calls return at once. For example, a build
     * started at 10 ignores moves to 20, 30 and 40. When it finishes it sees the bar at 40, which
     * is not 10, and runs one more pass with 40, so the final image always matches the last
     * position.
     */
    private void onRgbSeekBar(final int progress) {
        if(!isRun) {
            isRun = true;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    final Bitmap rbgBitmap = RBGFilter.decodeRBGBitmap(mEditingBitmap, progress, PhotoEditActivity.this);

                    mGPUImageView.post(new Runnable() {

                        @Override
                        public void run() {
                            mGPUImageView.setImage(rbgBitmap);
                            isRun = false;
                            // The mode check stops the catch-up pass once the user has switched to
                            // a different filter or edit.
                            if (mCurrentFilterMode == FilterOptionView.Option.RGB_SHIFT && mSeekBar.getProgress() != progress) {
                                onRgbSeekBar(mSeekBar.getProgress());
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Same throttled worker-thread pattern as onRgbSeekBar, using SwingRingFilter.decode for
     * DISTORTION and sharing the same isRun flag.
     */
    private void onSwingSeekbar(final int progress) {
        if(!isRun) {
            isRun = true;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    final Bitmap swinBitmap = SwingRingFilter.decode(mEditingBitmap, progress);
                    mGPUImageView.post(new Runnable() {

                        @Override
                        public void run() {
                            mGPUImageView.setImage(swinBitmap);
                            isRun = false;
                            if (mCurrentFilterMode == FilterOptionView.Option.DISTORTION && mSeekBar.getProgress() != progress) {
                                onSwingSeekbar(mSeekBar.getProgress());
                            }
                        }
                    });
                }
            }).start();
        }
    }
    /**
     * Restores the option rows and done button, then removes whatever view the current mode put
     * up: the crop view, the rotate view or a mask overlay. It then calls revertEdit. Adjustable
     * filters need no view cleanup, because revertEdit replaces their filter with a plain
     * pass-through one.
     */
    private void cancelEdit() {
        findViewById(R.id.edit_or_filter_block).setVisibility(View.VISIBLE);
        findViewById(R.id.editing_block).setVisibility(View.GONE);
        findViewById(R.id.action_bar_done).setVisibility(View.VISIBLE);
        if (mCurrentEditMode != null) {
            if (mCurrentEditMode.equals(EditOptionView.Option.CROP)) {
                mCropPhoto.setVisibility(View.GONE);
                mGPUImageView.setVisibility(View.VISIBLE);
            } else if (mCurrentEditMode.equals(EditOptionView.Option.ROTATE)) {
                frameLayout.removeAllViews();
                mGPUImageView.setVisibility(View.VISIBLE);
            }
            revertEdit();
        }

        if (mCurrentFilterMode != null) {
            frameLayout.removeAllViews();
            mGPUImageView.setVisibility(View.VISIBLE);
            revertEdit();
        }
    }

    /**
     * A plain GPUImageFilter passes the image through unchanged, which drops any adjustable or
     * identity filter left on the view. The view is reset to the working bitmap, decoded again
     * from sImageData once a crop or rotate has been saved, so a revert after a crop shows the
     * uncropped original.
     */
    private void revertEdit() {
        mGPUImageView.setFilter(new GPUImageFilter());
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        if (baseBitmapChanged && sImageData != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            mEditingBitmap = BitmapFactory.decodeByteArray(sImageData, 0, sImageData.length, opts);
        }
        mGPUImageView.setImage(mEditingBitmap);
        mGPUImageView.requestRender();
        isChanged = false;
    }

    /**
     * Crop and rotate write their result into mEditingBitmap. Adjustable filters need nothing
     * here, because their filter is already set on the GPU view and stays there. Mask filters are
     * composited off-screen with GPUImage and the result becomes the view's image. RGB_SHIFT and
     * DISTORTION fall through to default, because their worker threads have already placed the
     * processed bitmap in the view. Every path ends by restoring the option rows and setting
     * isChanged.
     */
    private void confirmEdit() {
        if (mCurrentEditMode != null) {
            if (mCurrentEditMode.equals(EditOptionView.Option.CROP)) {
                saveCrop();
                mCropPhoto.setVisibility(View.GONE);
            } else if (mCurrentEditMode.equals(EditOptionView.Option.ROTATE)) {
                saveRotate();
            }
        } else if (mCurrentFilterMode != null) {
            switch (mCurrentFilterMode) {
                case POLYGON:
                    // Two off-screen passes. First the touch view's output is overlay-blended onto
                    // the base bitmap, then the result is tinted by scaling channels: red by 1.0,
                    // green by 1.2 and blue by 1.5. A pixel with green 0.5 and blue 0.4, for
                    // example, comes out with 0.6 for both.
                    GPUImageOverlayBlendFilter polygonFilter = new GPUImageOverlayBlendFilter();
                    polygonFilter.setBitmap(touchImageView.CreatNewPhoto());
                    GPUImage polygonImage = new GPUImage(this);
                    polygonImage.setImage(mEditingBitmap);
                    polygonImage.setFilter(polygonFilter);
                    GPUImageRGBFilter rgbFilter = new GPUImageRGBFilter();
                    rgbFilter.setBlue(1.5f);
                    rgbFilter.setRed(1.0f);
                    rgbFilter.setGreen(1.2f);

                    GPUImage tintedImage = new GPUImage(this);
                    tintedImage.setImage(polygonImage.getBitmapWithFilterApplied());
                    tintedImage.setFilter(rgbFilter);

                    // Results blended from the full base bitmap are shown with CENTER_CROP, while
                    // results taken from getAllView below use CENTER_INSIDE.
                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                    mGPUImageView.setImage(tintedImage.getBitmapWithFilterApplied());
                    break;
                case CHROME_MASK:
                    // An all-1.0 RGB filter leaves colours unchanged. It replaces any filter left
                    // on the view, so the composite from getAllView is shown as is.
                    mGPUImageView.setFilter(new GPUImageRGBFilter(1.0f, 1.0f, 1.0f));
                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                    mGPUImageView.setImage(touchImageView.getAllView());
                    break;
                case HALF_TONE:
                    GPUImageOverlayBlendFilter halfToneFilter = new GPUImageOverlayBlendFilter();
                    halfToneFilter.setBitmap(touchImageView.CreatNewPhoto());
                    GPUImage halfToneImage = new GPUImage(this);
                    halfToneImage.setImage(mEditingBitmap);
                    halfToneImage.setFilter(halfToneFilter);

                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                    mGPUImageView.setImage(halfToneImage.getBitmapWithFilterApplied());
                    break;
                case ROBOT_EYE:

                    mGPUImageView.setFilter(new GPUImageRGBFilter(1.0f, 1.0f, 1.0f));
                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                    mGPUImageView.setImage(touchImageView.getAllView());
                    break;
                case DIGITAL_MESH:
                    GPUImageOverlayBlendFilter meshFilter = new GPUImageOverlayBlendFilter();
                    meshFilter.setBitmap(touchImageView.CreatNewPhoto());
                    GPUImage meshImage = new GPUImage(this);
                    meshImage.setImage(mEditingBitmap);
                    meshImage.setFilter(meshFilter);

                    // Adds a second overlay-blend pass that lays the fixed mesh drawable over the
                    // first blended result.
                    GPUImage gpuImageMask = new GPUImage(this);
                    gpuImageMask.setImage(meshImage.getBitmapWithFilterApplied());
                    GPUImageOverlayBlendFilter filterMask = new GPUImageOverlayBlendFilter();
                    filterMask.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.digital_mesh1234));
                    gpuImageMask.setFilter(filterMask);

                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                    mGPUImageView.setImage(gpuImageMask.getBitmapWithFilterApplied());
                    break;
                case DOT_MATRIX:
                    GPUImageOverlayBlendFilter dotMatrixFilter = new GPUImageOverlayBlendFilter();
                    dotMatrixFilter.setBitmap(touchImageView.CreatNewPhoto());
                    GPUImage dotMatrixImage = new GPUImage(this);
                    dotMatrixImage.setImage(mEditingBitmap);
                    dotMatrixImage.setFilter(dotMatrixFilter);

                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                    mGPUImageView.setImage(dotMatrixImage.getBitmapWithFilterApplied());

                    break;
                case ROBOT_FACE:
                    mGPUImageView.setFilter(new GPUImageRGBFilter(1.0f, 1.0f, 1.0f));
                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                    mGPUImageView.setImage(touchImageView.getAllView());

                    break;

                case SPIRAL:
                    GPUImageOverlayBlendFilter spiralFilter = new GPUImageOverlayBlendFilter();
                    spiralFilter.setBitmap(touchImageView.CreatNewPhoto());

                    GPUImage spiralImage = new GPUImage(this);
                    spiralImage.setImage(mEditingBitmap);

                    spiralImage.setFilter(spiralFilter);

                    mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                    mGPUImageView.setImage(spiralImage.getBitmapWithFilterApplied());

                    break;

                default:
                    break;
            }
            // Renders the new image and removes the mask overlay, so the GPU view, made visible
            // below, is what the user sees.
            mGPUImageView.requestRender();
            frameLayout.removeAllViews();
        }
        findViewById(R.id.edit_or_filter_block).setVisibility(View.VISIBLE);
        findViewById(R.id.editing_block).setVisibility(View.GONE);
        findViewById(R.id.action_bar_done).setVisibility(View.VISIBLE);
        mGPUImageView.setVisibility(View.VISIBLE);
        isChanged = true;
    }

    /**
     * Swaps the option rows and done button for the editing block. Only modes with a value to tune
     * show the seek bar.
     */
    private void showEditingBlock(boolean showSeekBar) {
        findViewById(R.id.editing_block).setVisibility(View.VISIBLE);
        findViewById(R.id.action_bar_done).setVisibility(View.GONE);
        findViewById(R.id.edit_or_filter_block).setVisibility(View.GONE);
        if (showSeekBar) {
            findViewById(R.id.seekbar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.seekbar).setVisibility(View.GONE);
        }
    }

    /**
     * Adjustable edit types become a GPU filter through switchFilterTo, while crop and rotate put
     * up their own views. The mode is stored first because onProgressChanged checks it when
     * startRotate moves the seek bar.
     */
    private void switchEditOption(EditOptionView.Option option) {
        mCurrentEditMode = option;
        switch (option) {
            case BRIGHTNESS:
                switchFilterTo(GPUImageFilterUtils.createFilterForType(this, GPUImageFilterUtils.FilterType.BRIGHTNESS));
                break;
            case CONTRAST:
                switchFilterTo(GPUImageFilterUtils.createFilterForType(this, GPUImageFilterUtils.FilterType.CONTRAST));
                break;
            case WARMTH:
                switchFilterTo(GPUImageFilterUtils.createFilterForType(this, GPUImageFilterUtils.FilterType.WARMTH));
                break;
            case SHARPEN:
                switchFilterTo(GPUImageFilterUtils.createFilterForType(this, GPUImageFilterUtils.FilterType.SHARPEN));
                break;
            case SATURATION:
                switchFilterTo(GPUImageFilterUtils.createFilterForType(this, GPUImageFilterUtils.FilterType.SATURATION));
                break;
            case CROP:
                startCrop();
                break;
            case ROTATE:
                startRotate();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the GPU view and shows the crop view loaded with the working bitmap. The seek bar
     * stays hidden because cropping has no value to tune.
     */
    private void startCrop() {
        showEditingBlock(false);
        mGPUImageView.setVisibility(View.GONE);
        mCropPhoto.setVisibility(View.VISIBLE);
        mCropPhoto.setImageBitmap(mEditingBitmap);
    }

    /**
     * The cropped bitmap becomes the new base for all later edits, and baseBitmapChanged makes any
     * revert decode the original again.
     */
    private void saveCrop() {
        mEditingBitmap = mCropPhoto.getCroppedImage();
        baseBitmapChanged = true;
        mCropPhoto.setVisibility(View.GONE);
        mGPUImageView.setVisibility(View.VISIBLE);
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImageView.setImage(mEditingBitmap);
        mGPUImageView.requestRender();
    }

    /**
     * Takes the rotated bitmap from the rotate view as the new working bitmap. It then removes
     * that view and shows the result in the GPU view.
     */
    private void saveRotate() {
        mEditingBitmap = rotateImageView.save();
        baseBitmapChanged = true;
        frameLayout.removeAllViews();
        mGPUImageView.setVisibility(View.VISIBLE);
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImageView.setImage(mEditingBitmap);
        mGPUImageView.requestRender();
    }

    /**
     * Setting the bar to DEF_PROGRESS starts the rotation at zero degrees. If the bar was
     * elsewhere, the resulting callback calls rotate(0) on the new view.
     */
    private void startRotate() {
        showEditingBlock(true);
        mGPUImageView.setVisibility(View.GONE);
        rotateImageView = new RotateImageView(this, mEditingBitmap);
        frameLayout.addView(rotateImageView);
        mSeekBar.setProgress(DEF_PROGRESS);
    }

    /**
     * The adjuster is created before setProgress, so a callback from that call adjusts the new
     * filter. The explicit adjust(DEF_PROGRESS) afterwards covers the case where the bar already
     * sits at 50 and no callback fires. canAdjust decides whether the seek bar appears at all.
     */
    private void switchFilterTo(final GPUImageFilter filter) {
        mFilter = filter;
        mGPUImageView.setFilter(mFilter);
        mFilterAdjuster = new GPUImageFilterUtils.FilterAdjuster(mFilter);
        showEditingBlock(mFilterAdjuster.canAdjust());
        mSeekBar.setProgress(DEF_PROGRESS);
        mFilterAdjuster.adjust(DEF_PROGRESS);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust(progress);
            if(progress != DEF_PROGRESS){
                isChanged = true;
            }
            mGPUImageView.requestRender();
        }
        if (mCurrentEditMode == EditOptionView.Option.ROTATE) {
            onRotateSeekbar(progress);
        }

        if (mCurrentFilterMode != null) {
            switch (mCurrentFilterMode) {
                case RGB_SHIFT:
                    onRgbSeekBar(progress);
                    break;
                case DISTORTION:
                    onSwingSeekbar(progress);
                    break;
            }
            mGPUImageView.requestRender();
        }
    }


    /**
     * Only progress values matter, so the start and end of a drag are ignored.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    /**
     * Called from onProgressChanged on the UI thread, so runOnUiThread runs the rotation at once
     * and isRun is cleared before this method returns. Progress 75, for example, rotates by (75 -
     * 50) * 3.6 = 90 degrees, and progress 0 rotates by -180.
     */
    private void onRotateSeekbar(final int progress) {
        if(!isRun) {
            isRun = true;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Maps progress 0..100 to -180..180 degrees
                    rotateImageView.rotate((progress - DEF_PROGRESS) * 3.6f);
                    isRun = false;
                }
            });

        }
    }
}
