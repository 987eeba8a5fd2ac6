package com.mivilia.hgr.util;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * The photo-edit adjustments as GPUImage filters, and a slider (0..100) to set each. Every filter
 * starts as a no-change one, and 50 on the slider is no change.
 */
public class GPUImageFilterUtils {

    public enum FilterType {
        BRIGHTNESS,
        CONTRAST,
        WARMTH,
        SHARPEN,
        SATURATION
    }

    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter();
            case CONTRAST:
                return new GPUImageContrastFilter();
            case WARMTH:
                return new GPUImageWhiteBalanceFilter();
            case SHARPEN:
                return new GPUImageSharpenFilter();
            default:
                return new GPUImageSaturationFilter(1f);
        }
    }

    /**
     * Sets a filter from a slider percentage; a filter it doesn't know can't be adjusted.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(GPUImageFilter filter) {
            mFilter = filter;
        }

        public boolean canAdjust() {
            return mFilter instanceof GPUImageBrightnessFilter
                    || mFilter instanceof GPUImageContrastFilter
                    || mFilter instanceof GPUImageWhiteBalanceFilter
                    || mFilter instanceof GPUImageSharpenFilter
                    || mFilter instanceof GPUImageSaturationFilter;
        }

        /**
         * 0..100, 50 leaving the photo as it is. Brightness -0.5..0.5, contrast 0.5..2,
         * warmth 2000..8000 K, sharpness -0.25 (a blur) ..1, saturation 0 (grey) ..2.
         */
        public void adjust(int percentage) {
            if (mFilter instanceof GPUImageBrightnessFilter)
                ((GPUImageBrightnessFilter) mFilter).setBrightness(range(percentage, -0.5f, 0f, 0.5f));
            else if (mFilter instanceof GPUImageContrastFilter)
                ((GPUImageContrastFilter) mFilter).setContrast(range(percentage, 0.5f, 1f, 2f));
            else if (mFilter instanceof GPUImageWhiteBalanceFilter)
                ((GPUImageWhiteBalanceFilter) mFilter).setTemperature(range(percentage, 2000f, 5000f, 8000f));
            else if (mFilter instanceof GPUImageSharpenFilter)
                ((GPUImageSharpenFilter) mFilter).setSharpness(range(percentage, -0.25f, 0f, 1f));
            else if (mFilter instanceof GPUImageSaturationFilter)
                ((GPUImageSaturationFilter) mFilter).setSaturation(range(percentage, 0f, 1f, 2f));
        }

        /** start at 0, middle at 50, end at 100, straight between them. */
        private static float range(int percentage, float start, float middle, float end) {
            return percentage < 50
                    ? start + (middle - start) * percentage / 50f
                    : middle + (end - middle) * (percentage - 50) / 50f;
        }
    }
}
