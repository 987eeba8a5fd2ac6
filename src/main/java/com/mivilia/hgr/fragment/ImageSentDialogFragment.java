/*
 * Inflates dialog_image_sent without a title bar and wires its OK button to dismiss the dialog. It
 * keeps no state and no arguments, so a recreated fragment behaves just like a new one.
 */
package com.mivilia.hgr.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivilia.hgr.R;

/**
 * Tells the user their photo reached the event; OK closes it.
 */
public class ImageSentDialogFragment extends DialogFragment {

    public static ImageSentDialogFragment newInstance() {
        return new ImageSentDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_sent, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is the layout from onCreateView, which has run before this callback.
        getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
    }
}
