package com.mivilia.hgr.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The overlay view of the photo-edit filters: what it gives for the filters to blend or show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchImageViewTest {

    /**
     * CreatNewPhoto and getAllView differ from the photo where the overlay lies and nowhere else:
     * in the middle, moved by a drag, over all of the photo when fitted, repeated when tiled.
     */
    @Test
    public void overlayWhereItIsPlaced() {
        Bitmap photo = solid(100, 100, Color.GRAY);
        Bitmap overlay = solid(20, 20, Color.RED);
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), overlay, photo, false, false);
        assertOverlay(view, 40, 40, 60, 60);

        // Shown at twice the photo's size: 20 view pixels are 10 photo pixels.
        view.layout(0, 0, 200, 200);
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 120);
        touch(view, MotionEvent.ACTION_UP, 120);
        assertOverlay(view, 50, 40, 70, 60);

        view.setAlpha();
        int half = view.getAllView().getPixel(60, 50);
        assertTrue(Color.red(half) > 170 && Color.red(half) < 210 && Color.green(half) < 100);

        assertOverlay(new TouchImageView(RuntimeEnvironment.getApplication(), overlay, photo, true, false),
                0, 0, 100, 100);

        // Left half red, right half clear, repeated every 20 pixels from the middle.
        Bitmap stripe = solid(20, 20, Color.TRANSPARENT);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 10; x++)
                stripe.setPixel(x, y, Color.RED);
        Bitmap tiled = new TouchImageView(RuntimeEnvironment.getApplication(), stripe, photo, false, true).getAllView();
        for (int x = 0; x < 100; x++)
            assertEquals("x " + x, x % 20 < 10 ? Color.RED : Color.GRAY, tiled.getPixel(x, 7));
    }

    private static void assertOverlay(TouchImageView view, int left, int top, int right, int bottom) {
        Bitmap placed = view.CreatNewPhoto();
        Bitmap all = view.getAllView();
        assertEquals(100, placed.getWidth());
        assertEquals(100, all.getHeight());
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                boolean in = x >= left && x < right && y >= top && y < bottom;
                assertEquals(x + "," + y, in ? Color.RED : Color.TRANSPARENT, placed.getPixel(x, y));
                assertEquals(x + "," + y, in ? Color.RED : Color.GRAY, all.getPixel(x, y));
            }
        }
    }

    private static void touch(TouchImageView view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private static Bitmap solid(int w, int h, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }
}
