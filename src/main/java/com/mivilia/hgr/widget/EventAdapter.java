/*
 * Fills each event row. getView binds the club's city and name, the event's brief text and a
 * CountDownView. It then reads the status that view computed to colour the texts and the arrow
 * green while live and white otherwise. A null list in the constructor becomes an empty one, and
 * setData refills the held list in place.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.Event;

import java.util.ArrayList;
import java.util.Arrays;

public class EventAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Event> mEvents;

    public EventAdapter(Context context, ArrayList<Event> events) {
        mContext = context;
        if (events != null)
            mEvents = events;
        else
            mEvents = new ArrayList<Event>();
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each call, colours included, or a row
        // would keep the look of the event it last showed.
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.event_list_item,
                    parent, false);

        Event event = mEvents.get(position);

        TextView tvCity = (TextView) view.findViewById(R.id.city);
        tvCity.setText(event.getClub().getCity());

        TextView tvLocation = (TextView) view.findViewById(R.id.location);
        tvLocation.setText(event.getClub().getName());

        TextView tvTime = (TextView) view.findViewById(R.id.time);
        tvTime.setText(event.getBrief());

        ImageView ivArrow = (ImageView) view.findViewById(R.id.right_arrow);

        CountDownView countDownView = (CountDownView) view.findViewById(R.id.count_down_view);
        // init must run before getStatus below; otherwise that call would return the status left
        // from this row's previous event, or null.
        countDownView.init(event.getStartTime(), event.getEndTime());

        int green = mContext.getResources().getColor(R.color.text_green);
        int white = mContext.getResources().getColor(R.color.text_white);

        if (countDownView.getStatus() == Event.Status.LIVE_NOW) {
            tvCity.setTextColor(green);
            tvLocation.setTextColor(green);
            tvTime.setTextColor(green);

            ivArrow.setImageResource(R.drawable.arrow_right_large_selected);
        } else {
            tvCity.setTextColor(white);
            tvLocation.setTextColor(white);
            tvTime.setTextColor(white);

            ivArrow.setImageResource(R.drawable.arrow_right_large);
        }

        return view;
    }

    /**
     * Both overloads clear and refill the same list object, which is the caller's own list when a
     * non-null one was given to the constructor, so that list changes too.
     */
    public void setData(Event[] events) {
        mEvents.clear();
        mEvents.addAll(Arrays.asList(events));
    }

    public void setData(ArrayList<Event> events) {
        mEvents.clear();
        mEvents.addAll(events);
    }
}
