/*
 * Shows a titleless dialog with one button per event and reports the tapped event to a listener.
 * newInstance turns the events into a JSON array stored in the arguments, and onCreate parses it
 * back into mEvents. onCreateView adds one button per event and tags each button with its Event.
 * onActivityCreated then gives every child of the root a click handler. Only tagged children pass
 * their event to mListener and close the dialog, so setOnSelectedListener must be called before
 * the user taps.
 */
package com.mivilia.hgr.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.Event;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class EventChooseDialogFragment extends DialogFragment {
	
	private Event[] mEvents;
	private OnSelectListener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_TITLE, R.style.Dialog);
        
		Bundle args = getArguments();
		if(args != null) {
			String json = args.getString("events");
			if(json != null) {
				mEvents = new Gson().fromJson(json, Event[].class);
			}
		}
	}
	
	public static EventChooseDialogFragment newInstance(Event[] events) {
		EventChooseDialogFragment fragment = new EventChooseDialogFragment();
		Bundle b = new Bundle();
		// The JSON is stored as a String value, so getString in onCreate reads it back under the
		// same "events" key.
		b.putSerializable("events", new Gson().toJson(events));
		fragment.setArguments(b);
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_event_choose, container, false);
        LinearLayout root = (LinearLayout) view;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every button gets the same parameters: 20px left and right margins and 5px top and
        // bottom margins, stacked in array order.
        params.setMargins(20, 5, 20, 5);

        for(Event e : mEvents) {
            root.addView(getEventButton(e), params);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayout root = (LinearLayout) getView();
        // Every child of the root gets a handler, including any views that come from the layout
        // itself, but the tag check below lets only event buttons respond.
        for(int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view.getTag() != null) {
                        mListener.onSelect((Event) view.getTag());
                        getDialog().dismiss();
                    }
                }
            });
        }
    }

    private Button getEventButton(Event event) {
        // The label is the club name, a space, then the city, for example "Apollo Berlin".
        String eventNameCity = event.getClub().getName() + " " + event.getClub().getCity();
        Button btn = new Button(new ContextThemeWrapper(getActivity(), R.style.GreenButton), null, R.style.GreenButton);

        btn.setText(eventNameCity);
        CalligraphyUtils.applyFontToTextView(btn, Typeface.createFromAsset(getActivity().getAssets(), "fonts/FuturaStd-Condensed.otf"));
        // The tag carries the Event object that the click handler passes to the listener.
        btn.setTag(event);

        return btn;
    }
	
	public void setOnSelectedListener(OnSelectListener listener) {
		mListener = listener;
	}
	
	public interface OnSelectListener {
		public void onSelect(Event event);
	}
}
