/*
 * Checks that each photo-edit adjustment leaves a photo unchanged at slider value 50 and changes
 * it at other values. For every FilterType it builds the filter and its adjuster, sets the value,
 * renders a small checkerboard through GPUImage and compares the result with the source using
 * sameAs. The test fails as soon as any of 0, 30, 70 or 100 leaves the pixels equal, or 50 alters
 * them.
 */
package com.mivilia.hgr.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The photo-edit adjustments: the slider's middle leaves the photo as it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPUImageFilterUtilsTest {

    /** For every adjustment, 50 leaves the pixels as they are and other values change them. */
    @Test
    public void fiftyIsNoChange() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Two unlike colours in a checkerboard, so changes in colour, brightness or contrast, or
        // mixing between neighbours, all alter some pixel.
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                photo.setPixel(x, y, (x + y) % 2 == 0 ? Color.rgb(90, 140, 200) : Color.rgb(190, 100, 60));

        for (GPUImageFilterUtils.FilterType type : GPUImageFilterUtils.FilterType.values()) {
            GPUImageFilter filter = GPUImageFilterUtils.createFilterForType(context, type);
            GPUImageFilterUtils.FilterAdjuster adjuster = new GPUImageFilterUtils.FilterAdjuster(filter);
            assertTrue(adjuster.canAdjust());
            for (int value : new int[]{0, 30, 50, 70, 100}) {
                adjuster.adjust(value);
                // A new GPUImage for each value, so each render starts from the unfiltered photo.
                GPUImage image = new GPUImage(context);
                image.setImage(photo);
                image.setFilter(filter);
                assertEquals(type + " " + value, value == 50, photo.sameAs(image.getBitmapWithFilterApplied()));
            }
        }
    }
}
