/*
 * newInstance stores the text in the arguments, and onCreate reads it into mText.
 * onActivityCreated encodes the text with ZXing and sets the bitmap on the qr_code image view. If
 * encoding throws a WriterException, the stack trace is printed and no bitmap is set.
 */
package com.mivilia.hgr.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mivilia.hgr.R;

import java.util.Collections;

/**
 * Shows the given text as a QR code. The text goes in the arguments so it is restored when the
 * fragment is recreated.
 */
public class QRCodeDialogFragment extends DialogFragment {

    /**
     * Side of the QR image in pixels.
     */
    private static final int SIZE = 512;

    private String mText;

    public static QRCodeDialogFragment newInstance(String text) {
        QRCodeDialogFragment fragment = new QRCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog);

        Bundle args = getArguments();
        // Null only for a fragment made without newInstance; mText then stays null.
        if (args != null) {
            mText = args.getString("text");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_qr_code, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ((ImageView) getView().findViewById(R.id.qr_code)).setImageBitmap(encode(mText));
        } catch (WriterException e) {
            // On failure the image view keeps whatever the layout gave it, and the dialog still
            // shows.
            e.printStackTrace();
        }
    }

    /**
     * Dark modules black, the rest white, in UTF-8 so any name survives.
     */
    private static Bitmap encode(String text) throws WriterException {
        // SIZE is only requested here. The bitmap's size is read back from the matrix below rather
        // than taken to be SIZE.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major, the order createBitmap reads: pixel (x, y) lands at y * width + x.
                // With a width of 512, (3, 2) is index 1027.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
