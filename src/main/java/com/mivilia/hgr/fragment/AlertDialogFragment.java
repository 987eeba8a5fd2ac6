/*
 * newInstance puts the message into the arguments, and onCreate reads it back into mMessage.
 * onActivityCreated puts the message into the text view and wires the OK button. OK calls the
 * listener if one was set, then dismisses. A fragment built without newInstance has no arguments
 * and shows a null message.
 */
package com.mivilia.hgr.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivilia.hgr.R;

/**
 * A message with an OK button. The message goes in the arguments so it is restored when the
 * fragment is recreated.
 */
public class AlertDialogFragment extends DialogFragment {

    private String mMessage;

    /**
     * Not kept in the arguments, so a recreated fragment has no listener and OK only dismisses.
     */
    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the app's Dialog style gives the look.
        setStyle(STYLE_NO_TITLE, R.style.Dialog);

        Bundle args = getArguments();
        // Null only for a fragment created without newInstance; mMessage then stays null.
        if (args != null) {
            mMessage = args.getString("message");
        }
    }

    public static AlertDialogFragment newInstance(String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener aListener) {
        this.mListener = aListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_alert, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has run by now, so getView is the inflated dialog_alert layout.
        TextView textView = (TextView) getView().findViewById(R.id.textView);
        textView.setText(mMessage);

        getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs first, then the dialog closes; with no listener, OK only
                // dismisses.
                if (mListener != null) {
                    mListener.onOK();
                }
                getDialog().dismiss();
            }
        });
    }

    public static interface Listener {
        void onOK();
    }
}
