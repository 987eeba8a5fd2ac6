/*
 * Provides a debug dialog with four text fields for one event. Load fills them from App with the
 * event's name and its start, moment and end times, shown as TimeUtils timestamp strings. Save
 * writes the edited text back onto that same Event object through its setters and closes the
 * dialog, and Cancel only closes it.
 */
package com.mivilia.hgr.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.util.TimeUtils;

public class DebugEventFragment extends DialogFragment {
    private EditText etName,
            etStart,
            etHM,
            etEnd;

    /**
     * Set by load; while it is still null, save only closes the dialog.
     */
    private Event mEvent;

    /**
     * Takes no arguments; the fields are filled only when Load is tapped.
     */
    public static DebugEventFragment newInstance() {
        DebugEventFragment fragment = new DebugEventFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug_event, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        etName = (EditText) getView().findViewById(R.id.name);
        etStart = (EditText) getView().findViewById(R.id.startTime);
        etHM = (EditText) getView().findViewById(R.id.heinekenMomentTime);
        etEnd = (EditText) getView().findViewById(R.id.endTime);

        // One listener serves the three buttons, dispatching on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_load:
                        load();
                        break;
                    case R.id.btn_save:
                        save();
                        break;
                    case R.id.btn_cancel:
                        getDialog().dismiss();
                        break;
                }
            }
        };
        getView().findViewById(R.id.btn_load).setOnClickListener(listener);
        getView().findViewById(R.id.btn_save).setOnClickListener(listener);
        getView().findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }

    private void load() {
        // With no events at all, load does nothing and the fields keep their text.
        if (App.getEvents() == null || App.getEvents().length == 0)
            return;

        // The first active event is preferred; otherwise the first of all events is edited.
        Event[] events = App.getActiveEvents();
        if (events != null && events.length > 0) {
            mEvent = events[0];
        } else {
            mEvent = App.getEvents()[0];
        }

        etName.setText(mEvent.getName());
        etStart.setText(TimeUtils.getTsFromDate(mEvent.getStartTime()));
        etHM.setText(TimeUtils.getTsFromDate(mEvent.getHeinekenMomentTime()));
        etEnd.setText(TimeUtils.getTsFromDate(mEvent.getEndTime()));
    }

    private void save() {
        if (mEvent != null) {
            mEvent.setName(etName.getText().toString());
            // The setters receive the raw field text, which load filled with
            // TimeUtils.getTsFromDate strings.
            mEvent.setStartTime(etStart.getText().toString());
            mEvent.setHeinekenMomentTime(etHM.getText().toString());
            mEvent.setEndTime(etEnd.getText().toString());
        }
        getDialog().dismiss();
    }
}
