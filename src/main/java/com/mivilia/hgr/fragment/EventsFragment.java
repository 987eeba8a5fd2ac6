/*
 * Lists events from the copy cached in App and refreshes it from WebApi at most once per five
 * minutes. A fresh result is sorted, cached in App and posted on the EventBus. This fragment's own
 * onEvent then receives the post and swaps it into the adapter. The menu opens
 * CountryListActivity, and the country it returns filters the cached events by club country.
 * Tapping a row opens EventActivity with that event as JSON.
 */
package com.mivilia.hgr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.mivilia.hgr.CountryListActivity;
import com.mivilia.hgr.EventActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.widget.EventAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class EventsFragment extends Fragment {

    private static final int ACTION_SELECT_COUNTRY = 0;
    private ListView mEventList;
    private ArrayList<Event> mEvents;
    private EventAdapter mAdapter;
    private AppPrefs mPrefs;
    private String mCountry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
        mPrefs = AppPrefs.get(getActivity());
        // 1000 * 60 * 5 = 300000 ms. For example, if the last update was at time t, a new fetch
        // happens only after t + 300000.
        if(System.currentTimeMillis() - mPrefs.getLastEventsUpdate() > 1000 * 60 * 5) {
            WebApi.getAllEvents(App.getLocale(), new WebApi.SuccessCallback<Event[]>() {
                @Override
                public void onSuccess(Event[] result) {
                    mPrefs.setLastEventsUpdate(System.currentTimeMillis());
                    // Sorts using Event's natural ordering, so the list order comes from Event's
                    // compareTo.
                    Arrays.sort(result);
                    App.setEvents(result);
                    // Delivered to onEvent(Event[]) of registered subscribers. Registration above
                    // happens before this post can arrive and lasts until onDestroy.
                    EventBus.getDefault().post(result);
                }
            }, new WebApi.ErrorCallback() {
                @Override
                public void onFail(String errorId, String errorMessage) {}
            });
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        customizeActionBar();

        mEventList = (ListView) getView().findViewById(R.id.listView);

        // The App cache is null before the first successful fetch. The list starts empty and is
        // filled when onEvent arrives.
        if(App.getEvents() == null) {
            mEvents = new ArrayList<>();
        } else {
            mEvents = new ArrayList<>(Arrays.asList(App.getEvents()));
        }

        mAdapter = new EventAdapter(getActivity(), mEvents);
        mEventList.setAdapter(mAdapter);
        mEventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), EventActivity.class);
                // The tapped row's Event goes to EventActivity as JSON under the "event" key.
                intent.putExtra("event", new Gson().toJson((Event)parent.getItemAtPosition(position)));
                startActivity(intent);
            }
        });

        FlurryAgent.logEvent("events");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears items added elsewhere so the country action isn't duplicated each time the menu
        // is prepared.
        menu.clear();

        MenuItem mi = menu.add(Menu.NONE, ACTION_SELECT_COUNTRY, 0, R.string.select_country);
        mi.setIcon(R.drawable.select_country).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            case ACTION_SELECT_COUNTRY: {
                Intent intent = new Intent(getActivity(), CountryListActivity.class);
                intent.putExtra(CountryListActivity.EXTRA_FOR_EVENTS, true);
                // Passes the currently chosen country, which stays null until a selection has come
                // back.
                intent.putExtra(CountryListActivity.EXTRA_COUNTRY, mCountry);
                startActivityForResult(intent, ACTION_SELECT_COUNTRY);

                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACTION_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
            String country = data.getStringExtra(CountryListActivity.EXTRA_COUNTRY);

            if(country != null) {
                mCountry = country;
                Event[] events = App.getEvents();
                // A missing or empty cache leaves the current list as it is, even though mCountry
                // is updated.
                if(events != null && events.length != 0) {
                    // "all_countries" restores the full cached list without filtering.
                    if(country.equals("all_countries")) {
                        mEvents = new ArrayList<>(Arrays.asList(App.getEvents()));
                    } else {
                        mEvents = new ArrayList<>();
                        for(Event event: events) {
                            // Club countries are compared ignoring case. The key "hongkong" also
                            // matches clubs whose country is "Hong Kong SAR".
                            if(event.getClub().getCountry().equalsIgnoreCase(country)) {
                                mEvents.add(event);
                            } else if(country.equals("hongkong") && event.getClub().getCountry().equals("Hong Kong SAR")) {
                                mEvents.add(event);
                            }
                        }
                    }

                    mAdapter.setData(mEvents);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Customize the ActionBar
    private void customizeActionBar() {
        HomeActivity homeActivity = (HomeActivity)getActivity();
        ActionBar actionBar = homeActivity.getSupportActionBar();
        if(actionBar != null) {
            // Show the custom view
            actionBar.setDisplayShowCustomEnabled(true);
            // Should disable showing the title
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_logo);
        }
    }

    /**
     * Only logs the country stored in preferences. It doesn't change the list.
     */
    public void onCountryChanged() {
        Log.d(App.TAG, "Country Changed To: " + mPrefs.getSelectedCountry());
    }

    public void onEvent(Event[] events) {
        Log.d(App.TAG, "event size:" + events.length);
        // isAdded stops updates after the fragment is detached. A new result replaces the whole
        // list, which drops any country filter applied earlier.
        if(isAdded() && events != null && events.length > 0) {
            mAdapter.setData(events);
            mAdapter.notifyDataSetChanged();
        }
    }
}
