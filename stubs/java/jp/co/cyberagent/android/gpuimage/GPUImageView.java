package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for GPUImage's view (jp.co.cyberagent.android.gpuimage.GPUImageView), which renders
 * with OpenGL ES: here an ImageView that shows the image run through the filter on the CPU.
 * saveToPictures writes what it shows as a JPEG into Pictures/<folder> for the media scanner.
 */
public class GPUImageView extends ImageView {
    private Bitmap mImage;
    private Bitmap mRendered;
    private GPUImageFilter mFilter = new GPUImageFilter();

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setScaleType(GPUImage.ScaleType.CENTER_CROP);
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        setScaleType(scaleType == GPUImage.ScaleType.CENTER_CROP
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    public void setImage(Bitmap image) {
        mImage = image;
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        requestRender();
    }

    /** Runs the image through the filter again, for a filter whose settings changed. */
    public void requestRender() {
        mRendered = mImage == null ? null : mFilter.apply(mImage);
        setImageBitmap(mRendered);
    }

    /**
     * Saves the shown picture, placed by the scale type in width x height on black, as the JPEG
     * Pictures/folderName/fileName, has the media scanner add it to MediaStore, and reports the
     * file's Uri on the main thread. Nothing is reported when the file can't be written.
     */
    public void saveToPictures(String folderName, String fileName, int width, int height,
            final OnPictureSavedListener listener) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        if (mRendered != null) {
            int w = mRendered.getWidth();
            int h = mRendered.getHeight();
            float scale = getScaleType() == ImageView.ScaleType.CENTER_CROP
                    ? Math.max((float) width / w, (float) height / h)
                    : Math.min((float) width / w, (float) height / h);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - w * scale) / 2, (height - h * scale) / 2);
            canvas.drawBitmap(mRendered, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        MediaScannerConnection.scanFile(getContext(), new String[] {file.getPath()},
                new String[] {"image/jpeg"}, null);
        final Uri uri = Uri.fromFile(file);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPictureSaved(uri);
            }
        });
    }
}
