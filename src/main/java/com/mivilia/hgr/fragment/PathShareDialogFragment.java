/*
 * Dialog that shows the image file named in its "file" argument above a caption box, and on share
 * uploads the file with the caption to the Path service through WebApi. A progress dialog covers
 * the request. Success shows a toast and closes the dialog; failure shows a toast and leaves the
 * dialog open so the user can try again. Instances are meant to be built through newInstance so
 * the path reaches onCreate.
 */
package com.mivilia.hgr.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.Utils;

import java.io.File;

public class PathShareDialogFragment extends DialogFragment {

    private OnSelectListener mListener;

    /**
     * Stays null when no arguments or path were supplied; onActivityCreated and the share request
     * use it as is.
     */
    private File file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog);

        Bundle args = getArguments();
        if (args != null) {
            // newInstance stores the path with putSerializable, and it is read back with getString
            // because the stored value is a String.
            String filePath = args.getString("file");
            if (filePath != null) {
                file = new File(filePath);
            }
        }
    }

    /**
     * The only place the "file" argument is put into the bundle.
     */
    public static PathShareDialogFragment newInstance(String filePath) {
        PathShareDialogFragment ret = new PathShareDialogFragment();
        Bundle b = new Bundle();
        b.putSerializable("file", filePath);
        ret.setArguments(b);
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_path_share, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageView imageView = (ImageView)getView().findViewById(R.id.imageView);
        imageView.setImageURI(Uri.fromFile(file));

        final EditText editText = (EditText)getView().findViewById(R.id.editText);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_share:
                        // Shown before the request starts; both callbacks dismiss it.
                        DialogUtil.showProgressDialog(getActivity());

                        JsonObject jsonObj = new JsonObject();
                        // The caption travels as a JSON string of the form {"caption": text}.
                        jsonObj.addProperty("caption", editText.getText().toString());

                        WebApi.shareToPath(file, jsonObj.toString(),
                                new WebApi.SuccessCallback<JsonObject>() {
                                    @Override
                                    public void onSuccess(JsonObject result) {
                                        Log.d(App.TAG, result.toString());
                                        DialogUtil.dismissProgressDialog();
                                        Utils.toast(getActivity(), "Share to Path Success!");
                                        // Only a successful share closes the dialog.
                                        getDialog().dismiss();
                                    }
                                }, new WebApi.ErrorCallback() {
                                    @Override
                                    public void onFail(String code, String message) {
                                        Log.d(App.TAG, code + " " + message);
                                        DialogUtil.dismissProgressDialog();
                                        Utils.toast(getActivity(), "Share to Path Failed!");
                                    }
                                });
                        break;

                    case R.id.btn_cancel:
                        // Cancel closes the dialog without sending anything.
                        getDialog().dismiss();
                        break;

                    default:
                        break;
                }
            }
        };

        getView().findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        getView().findViewById(R.id.btn_share).setOnClickListener(onClickListener);
    }

    public void setOnSelectedListener(OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * Callback type taking the chosen Event.
     */
    public static interface OnSelectListener {
        public void onSelect(Event event);
    }
}
