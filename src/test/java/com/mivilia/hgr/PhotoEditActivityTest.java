/*
 * Robolectric tests drive PhotoEditActivity through clicks on its option rows, confirm and cancel
 * buttons, seek bar and home item, then compare the bitmap in the photo ImageView against the one
 * first shown. The editor is opened either from the intent CameraActivity starts on take-picture,
 * or by placing PNG bytes in PhotoEditActivity.sImageData before building the activity. Every
 * helper reads views through mEdit, so one of those two openings must run first. Native graphics
 * mode makes pixel reads reflect real drawing.
 */
package com.mivilia.hgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivilia.hgr.filter.RBGFilter;
import com.mivilia.hgr.filter.TouchImageView;
import com.mivilia.hgr.fragment.ShareDialogFragment;
import com.mivilia.hgr.widget.EditOptionView;
import com.mivilia.hgr.widget.FilterOptionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing the camera's picture, saving it and opening the share dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityTest {
    /**
     * The activity under test. It is set by open or by the camera path, and all view helpers read
     * from it.
     */
    private PhotoEditActivity mEdit;

    @Before
    public void setUp() throws Exception {
        // Resets the server and the process-wide singletons so no state from an earlier test
        // reaches this one.
        TestSupport.setUp();
    }

    /** The camera's picture, an overlay filter confirmed, done: a 640x640 JPEG and the share dialog. */
    @Test
    public void filterSaveAndShare() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.take_picture).performClick();
        // Built from the intent the camera's click started, so the picture arrives without
        // sImageData being set.
        mEdit = Robolectric.buildActivity(PhotoEditActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().get();
        // The reference for every later differs comparison, which tolerates up to 10 changed
        // pixels.
        Bitmap photo = shown();
        assertEquals("Filter", ((TextView) mEdit.findViewById(R.id.action_bar_title)).getText().toString());
        // One child per enum value, so an ordinal indexes its row for option().
        assertEquals(FilterOptionView.Option.values().length, options().getChildCount());
        option(FilterOptionView.Option.HALF_TONE.ordinal());
        // Overlay filters add a TouchImageView as the first child of lf_content. Confirm removes
        // it, so overlay() then returns null.
        assertTrue(overlay() instanceof TouchImageView);
        click(R.id.confirm);
        assertNull(overlay());
        assertTrue(differs(photo, shown()));

        click(R.id.action_bar_done);
        // Saving finishes off the main thread; waitFor keeps idling the main looper until the
        // dialog fragment is added.
        TestSupport.waitFor(() -> mEdit.getSupportFragmentManager().findFragmentByTag("share_dialog") instanceof ShareDialogFragment);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PhotoEdits").listFiles();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads the first file in PhotoEdits; decoding fills outMimeType, outWidth and outHeight
        // in opts.
        BitmapFactory.decodeFile(saved[0].getPath(), opts);
        assertEquals("image/jpeg 640x640", opts.outMimeType + " " + opts.outWidth + "x" + opts.outHeight);
    }

    /**
     * Each adjustment shows the slider, follows it, and cancel drops it. Rotate and crop, confirmed,
     * are baked into the photo; home then reverts them all, and a second home closes.
     */
    @Test
    public void editOptions() throws Exception {
        open();
        Bitmap photo = shown();
        click(R.id.edit);
        assertEquals(EditOptionView.Option.values().length, options().getChildCount());
        options().getChildAt(0).setSelected(true);
        assertTrue(options().getChildAt(0).isSelected());
        for (EditOptionView.Option adjustment : EditOptionView.Option.values()) {
            // Crop and rotate are checked separately below.
            if (adjustment == EditOptionView.Option.CROP || adjustment == EditOptionView.Option.ROTATE)
                continue;
            option(adjustment.ordinal());
            assertTrue(adjustment.name(), shows(R.id.seekbar));
            // With the slider at 90, each adjustment must change more than 10 pixels; cancel must
            // then restore the original within that tolerance.
            seek(90);
            assertTrue(adjustment.name(), differs(photo, shown()));
            click(R.id.cancel);
            assertFalse(adjustment.name(), differs(photo, shown()));
        }

        // Rotate cancelled leaves nothing over the photo.
        option(EditOptionView.Option.ROTATE.ordinal());
        seek(75);
        click(R.id.cancel);
        assertNull(overlay());

        // Seek 75 followed by confirm, unlike the cancelled turn above, bakes the rotation into
        // the shown bitmap.
        option(EditOptionView.Option.ROTATE.ordinal());
        seek(75);
        click(R.id.confirm);
        // Quarter turn clockwise: the mark at the right middle is now at the bottom middle.
        assertTrue(Color.red(shown().getPixel(60, 95)) > 200);
        // The mark's centre (95,60) maps under a clockwise quarter turn of a 120x120 image to
        // (119-60, 95) = (59,95). So (60,95) reads the mark's red 220, and (95,60) reads
        // background red 120.
        assertTrue(Color.red(shown().getPixel(95, 60)) < 150);
        option(EditOptionView.Option.CROP.ordinal());
        assertTrue(shows(R.id.photo_crop) && !shows(R.id.seekbar));
        // Runs pending main-looper tasks so that everything the crop view posted has run before
        // confirm.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.confirm);
        // The confirmed crop leaves a bitmap under 120 pixels on both sides.
        assertTrue(shown().getWidth() < 120 && shown().getHeight() < 120);

        // The first home reverts every confirmed edit and keeps the activity open; the second home
        // finishes it.
        home();
        assertFalse(differs(photo, shown()));
        assertFalse(mEdit.isFinishing());
        home();
        assertTrue(mEdit.isFinishing());
    }

    /**
     * Each overlay filter lays a TouchImageView over the photo and confirm applies it; home
     * reverts. RGB shift and distortion show the slider and follow it.
     */
    @Test
    public void filtersShowTheirControls() throws Exception {
        open();
        Bitmap photo = shown();
        for (FilterOptionView.Option filter : FilterOptionView.Option.values()) {
            option(filter.ordinal());
            // Slider filters are cancelled, so they are expected to leave the photo unchanged.
            // Overlay filters are confirmed and must change it.
            boolean slider = filter == FilterOptionView.Option.RGB_SHIFT
                    || filter == FilterOptionView.Option.DISTORTION;
            assertEquals(filter.name(), slider, shows(R.id.seekbar));
            assertEquals(filter.name(), !slider, overlay() instanceof TouchImageView);
            click(slider ? R.id.cancel : R.id.confirm);
            assertEquals(filter.name(), !slider, differs(photo, shown()));
            // Restores the original before the next filter, so each filter starts from the same
            // photo.
            home();
            assertFalse(differs(photo, shown()));
        }

        option(FilterOptionView.Option.RGB_SHIFT.ordinal());
        seek(80);
        TestSupport.waitFor(() -> differs(photo, shown()));
        // Its red layer has the red mask blended in: no green left in it.
        Bitmap red = ReflectionHelpers.getStaticField(RBGFilter.class, "resultBitmapR");
        assertTrue(Color.green(red.getPixel(10, 10)) < 50);
        click(R.id.cancel);
        // Back to 0 from 80: the distortion is drawn again, as nothing.
        option(FilterOptionView.Option.DISTORTION.ordinal());
        Bitmap before = shown();
        // Waits for a new bitmap instance, compared by reference, to replace the one shown.
        TestSupport.waitFor(() -> shown() != before);
        assertFalse(differs(photo, shown()));
        seek(80);
        TestSupport.waitFor(() -> differs(photo, shown()));
    }

    /** A photo wider than high turns as well. */
    @Test
    public void widePhotoRotates() throws Exception {
        open(160);
        click(R.id.edit);
        option(EditOptionView.Option.ROTATE.ordinal());
        seek(51);
        click(R.id.confirm);
        // A 160x120 photo, once turned and confirmed, must come back square and no larger than 120
        // per side.
        assertTrue(shown().getWidth() == shown().getHeight() && shown().getHeight() <= 120);
    }

    /** Opens the editor on a 120x120 photo: grey-blue, a red mark on the right. */
    private void open() {
        open(120);
    }

    private void open(int width) {
        // Background (120,130,140) with a red block at x 80 to 109 and y 50 to 69. The block's
        // centre is (95,60) when width is 120.
        Bitmap photo = Bitmap.createBitmap(width, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(120, 130, 140));
        for (int y = 50; y < 70; y++)
            for (int x = 80; x < 110; x++)
                photo.setPixel(x, y, Color.rgb(220, 60, 60));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG at quality 100 is lossless, so the editor decodes exactly these pixels.
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Set before the build so the activity finds the bytes when it is created.
        PhotoEditActivity.sImageData = out.toByteArray();
        mEdit = Robolectric.buildActivity(PhotoEditActivity.class).setup().get();
    }

    private Bitmap shown() {
        // Returns the bitmap currently held by the photo view's BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) mEdit.findViewById(R.id.photo)).getDrawable()).getBitmap();
    }

    private View overlay() {
        ViewGroup content = (ViewGroup) mEdit.findViewById(R.id.lf_content);
        // An empty lf_content means no overlay is shown.
        return content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    private ViewGroup options() {
        return (ViewGroup) mEdit.findViewById(R.id.options_container);
    }

    private void option(int index) {
        options().getChildAt(index).performClick();
    }

    private boolean shows(int id) {
        return mEdit.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        mEdit.findViewById(id).performClick();
    }

    private void seek(int progress) {
        ((SeekBar) mEdit.findViewById(R.id.seekbar)).setProgress(progress);
    }

    private void home() {
        // Sends the action-bar up item straight to the activity's menu handler.
        mEdit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    /** Other sizes, or more than a few pixels changed (distortion 0 drops the first pixel). */
    private static boolean differs(Bitmap a, Bitmap b) {
        // Any size change counts as different, whatever the pixels.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
            return true;
        int changed = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    changed++;
        // For example, distortion at 0 changes one pixel, so changed is 1 and the bitmaps count as
        // the same.
        return changed > 10;
    }
}
