/*
 * Exercises the camera screen with native graphics, so real pixels can be read from the images it
 * produces. A taken or picked picture must reach PhotoEditActivity as a square image, which
 * edited() decodes from the static sImageData bytes. Front and rear cameras are told apart by
 * coloured marks at known positions, and the flash is judged by brightness with and without it.
 * The preview is drawn into a bitmap to see the focus mark. The nested Media provider is
 * registered under MediaStore's authority and answers queries from an in-memory SQLite table that
 * photo() fills. That lets the newest-photo thumbnail and the gallery pick run in the JVM.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen, from the home tab to the square picture handed to photo edit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** The camera tab opens the camera; its picture (front, mirrored) goes to photo edit squared. */
    @Test
    public void frontPictureGoesSquareToPhotoEdit() throws Exception {
        // The camera tab only records the start intent; the camera is then built from that intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_camera).performClick();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        camera.findViewById(R.id.take_picture).performClick();

        // Reads and decodes the image handed to photo edit, after checking that photo edit was the
        // screen started.
        Bitmap photo = edited(camera);
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The front camera's green mark, mirrored to the right.
        assertTrue(Color.green(photo.getPixel(360, 240)) > 130 && Color.red(photo.getPixel(360, 240)) < 100);
        assertTrue(Color.green(photo.getPixel(120, 240)) < 130);
    }

    /**
     * A tap on the preview focuses it. Rear camera: the flash cycles on, off, auto; the picture is
     * halved and unmirrored, brighter with the flash. The front camera dims and ignores the flash.
     */
    @Test
    public void focusFlashAndSwitch() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The preview container's first child is the view drawn and measured below.
        View preview = ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        // A point left of centre by an eighth of the shorter side, where the focus mark drawn
        // after a tap is expected. For example, a 480x640 preview gives 240 - 60 = 180.
        int x = preview.getWidth() / 2 - Math.min(preview.getWidth(), preview.getHeight()) / 8;
        assertTrue(draw(preview).getPixel(x, preview.getHeight() / 2) != Color.WHITE);
        camera.findViewById(R.id.camera_preview).performClick();
        assertEquals(Color.WHITE, draw(preview).getPixel(x, preview.getHeight() / 2));

        View flash = camera.findViewById(R.id.flash_switch);
        TextView mode = (TextView) camera.findViewById(R.id.flash_mode);
        View switchCamera = camera.getSupportActionBar().getCustomView();
        // The flash control starts dimmed on the starting camera, yet a click there still sets the
        // mode to on.
        assertEquals(0.3f, flash.getAlpha(), 0.01);
        flash.performClick();
        assertEquals("on", mode.getText().toString());
        switchCamera.performClick();
        assertEquals(1f, flash.getAlpha(), 0.01);
        String modes = "";
        Bitmap[] pictures = new Bitmap[3];
        // Each click advances the mode before the picture is taken. Starting from on, the three
        // pictures are taken with off, auto and on, so pictures[0] is unlit and pictures[2] is
        // lit.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            modes += mode.getText() + " ";
            camera.findViewById(R.id.take_picture).performClick();
            pictures[i] = edited(camera);
        }
        assertEquals("off auto on ", modes);
        Bitmap dark = pictures[0];
        Bitmap lit = pictures[2];

        assertEquals(600, dark.getWidth());
        assertEquals(600, dark.getHeight());
        // The rear camera's red mark, on the left.
        assertTrue(Color.red(dark.getPixel(150, 300)) > 200 && Color.green(dark.getPixel(150, 300)) < 100);
        // At x=450, away from the mark, the lit picture's red channel must exceed the unlit one's
        // by more than 40.
        assertTrue(Color.red(lit.getPixel(450, 300)) > Color.red(dark.getPixel(450, 300)) + 40);
        switchCamera.performClick();
        assertEquals(0.3f, flash.getAlpha(), 0.01);
    }

    /** The newest photo of MediaStore is the thumbnail; a photo picked there is halved and squared. */
    @Test
    public void lastPhotoAndGalleryPick() throws Exception {
        // SQLiteDatabase.create(null) gives an in-memory database. Its two columns match the DATA
        // and DATE_TAKEN values photo() inserts, and the provider must be registered before the
        // camera is built.
        Media.sDb = SQLiteDatabase.create(null);
        Media.sDb.execSQL("CREATE TABLE images (_data TEXT, datetaken INTEGER)");
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Blue is dated 1000 and red 2000, so a thumbnail showing red proves the newest photo was
        // chosen; the older file is kept for the pick.
        File older = photo("older.png", Color.BLUE, 1000);
        photo("newer.png", Color.RED, 2000);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ImageView thumb = (ImageView) camera.findViewById(R.id.last_photo);
        // Picasso hands over its results in batches, a moment later by the looper's clock.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The wait ends only once a bitmap drawable, the loaded photo, is set on the
            // thumbnail.
            return thumb.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(Color.RED, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(50, 50));

        thumb.performClick();
        // The thumbnail starts a chooser; the GET_CONTENT request for images is carried inside it
        // as EXTRA_INTENT.
        Intent pick = shadowOf(camera).getNextStartedActivity();
        Intent get = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // The result is delivered to the chooser intent, pointing at the older, blue 300x200 file.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(older)));
        Bitmap picked = edited(camera);
        // 300x200 halved is 150x100, then squared to 100x100. The colour bounds leave room for
        // small channel shifts.
        assertEquals(100, picked.getWidth());
        assertEquals(100, picked.getHeight());
        assertTrue(Color.blue(picked.getPixel(50, 50)) > 240 && Color.red(picked.getPixel(50, 50)) < 15);

        // Picked content that is no image: nothing to edit.
        File notes = new File(camera.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        thumb.performClick();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notes)));
        // The result for a text file starts nothing, so no photo edit intent is queued.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    private static Bitmap edited(Activity camera) {
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        // Decodes the bytes the camera screen left in PhotoEditActivity's static field.
        return BitmapFactory.decodeByteArray(PhotoEditActivity.sImageData, 0, PhotoEditActivity.sImageData.length);
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A 300x200 photo of one colour, listed in MediaStore as taken at the given time. */
    private static File photo(String name, int colour, long taken) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the colour survives
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        // Written straight into the table the provider queries, bypassing the provider's own
        // insert, which does nothing.
        Media.sDb.insert("images", null, values);
        return file;
    }

    /** The phone's media provider, which the host lacks: its images in a table it queries. */
    public static class Media extends ContentProvider {
        /**
         * Static because the test creates the database before Robolectric instantiates the
         * provider, which then reads this shared field.
         */
        static SQLiteDatabase sDb;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored. The caller's projection, selection and sort order are applied by
            // SQLite to the single images table, so the caller's sort decides which photo comes
            // first.
            return sDb.query("images", projection, selection, args, null, null, sort);
        }

        /**
         * Only queries are served; the remaining operations return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
