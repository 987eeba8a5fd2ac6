/*
 * Shows a yes/no dialog with a message. It reports the chosen button to an optional Listener, then
 * dismisses itself.
 */
package com.mivilia.hgr.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivilia.hgr.R;

public class ConfirmDialogFragment extends DialogFragment {

    private String mMessage;

    /**
     * Held only on this instance and not stored in the arguments, so a fragment that the system
     * recreates has no listener until setListener is called again.
     */
    public Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog);

        Bundle args = getArguments();
        // Without arguments, mMessage stays null.
        if(args!=null){
            mMessage = args.getString("message");
        }
    }

    public static ConfirmDialogFragment newInstance(String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable but read back with getString in onCreate; a String satisfies
        // both.
        args.putSerializable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener aListener) {
        this.mListener = aListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the inflated layout to contain textView, btn_yes and btn_no.
        TextView textView = (TextView) getView().findViewById(R.id.textView);
        textView.setText(mMessage);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_yes:
                        if (mListener != null) {
                            mListener.yes();
                        }
                        break;

                    case R.id.btn_no:
                        if (mListener != null) {
                            mListener.no();
                        }
                        break;
                }
                // Runs after the listener call for either button, so the dialog closes whether or
                // not a listener is set.
                getDialog().dismiss();
            }
        };

        getView().findViewById(R.id.btn_no).setOnClickListener(listener);
        getView().findViewById(R.id.btn_yes).setOnClickListener(listener);
    }

    /**
     * Callback for the two buttons: each click on yes or no calls exactly one of these methods.
     */
    public static interface Listener {
        void yes();

        void no();
    }
}
