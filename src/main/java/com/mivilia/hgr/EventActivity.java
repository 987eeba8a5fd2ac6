/*
 * Shows one event, parsed from a JSON intent extra, as four tab buttons over a shared content area
 * where each tab's EventDetailFragment is swapped in. Finished events get a photos tab instead of
 * a tickets tab; the other tab is hidden and its fragment is never built. All tabs share one
 * listener that recolors the tabs and replaces the content. The location tab is clicked on start
 * to show the first view.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.fragment.EventDetailFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventActivity extends AppCompatActivity {

    private Button mBtnAction;
    private TextView mTvTime;

    /**
     * Set only from the "event" extra, and onCreate reads its status right after, so the activity
     * expects that extra to be present.
     */
    private Event mEvent;


    /**
     * The tab views setSelectedTab recolors, in order; each id must name a TextView in the layout.
     */
    private int[] tabIds = new int[]{R.id.tab_location, R.id.tab_djs, R.id.tab_tickets, R.id.tab_photos};
    private EventDetailFragment mLocationFragment;
    private EventDetailFragment mDJsFragment;
    private EventDetailFragment mTicketsFragment;
    /**
     * Exactly one of the tickets and photos fragments is created, depending on the event's status;
     * the other stays null.
     */
    private EventDetailFragment mPhotosFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        customizeActionBar();

        String json = getIntent().getStringExtra("event");
        if (json != null) {
            mEvent = new Gson().fromJson(json, Event.class);
        }

        mLocationFragment = EventDetailFragment.newInstance(mEvent, EventDetailFragment.Type.LOCATION);
        mDJsFragment = EventDetailFragment.newInstance(mEvent, EventDetailFragment.Type.DJS);


        // Hiding the unused tab keeps its null fragment from being shown, since a gone view gets
        // no clicks.
        if (mEvent.getStatus().equals(Event.Status.FINISHED)) {
            findViewById(R.id.tab_tickets).setVisibility(View.GONE);
            mPhotosFragment = EventDetailFragment.newInstance(mEvent, EventDetailFragment.Type.PHOTOS);
        } else {
            findViewById(R.id.tab_photos).setVisibility(View.GONE);
            mTicketsFragment = EventDetailFragment.newInstance(mEvent, EventDetailFragment.Type.TICKETS);
        }

        View.OnClickListener clicklistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recolors first, then swaps the content; the switch has a case for each id in
                // tabIds.
                setSelectedTab(v.getId());
                switch (v.getId()) {
                    case R.id.tab_location:
                        showFragment(mLocationFragment);
                        break;
                    case R.id.tab_djs:
                        showFragment(mDJsFragment);
                        break;
                    case R.id.tab_tickets:
                        showFragment(mTicketsFragment);
                        break;
                    case R.id.tab_photos:
                        showFragment(mPhotosFragment);
                        break;
                }
            }
        };

        findViewById(R.id.tab_location).setOnClickListener(clicklistener);
        findViewById(R.id.tab_djs).setOnClickListener(clicklistener);
        findViewById(R.id.tab_tickets).setOnClickListener(clicklistener);
        findViewById(R.id.tab_photos).setOnClickListener(clicklistener);

        // Runs the listener as a tap would, so the location tab starts highlighted and its
        // fragment is in place.
        findViewById(R.id.tab_location).performClick();

    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment is in tabcontent, so only one tab's content is
        // attached at a time; tapping the current tab again replaces the fragment with itself.
        getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent, fragment).commit();
    }

    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
            TextView tvTitle = (TextView) findViewById(R.id.action_bar_title);
            tvTitle.setText(R.string.event_detail);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tapped tab gets the green background and every other tab grey, so only one tab is
     * highlighted at a time.
     */
    private void setSelectedTab(int id) {
        TextView tv;
        for (int tabId : tabIds) {
            tv = (TextView)findViewById(tabId);
            if (tabId == id) {
                tv.setBackgroundColor(getResources().getColor(R.color.tab_green));
            } else {
                tv.setBackgroundColor(getResources().getColor(R.color.tab_grey));
            }
        }
    }


}
