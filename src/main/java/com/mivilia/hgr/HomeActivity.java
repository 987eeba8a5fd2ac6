/*
 * Hosts the main tab bar. The five tab views share one click listener, which puts the matching
 * fragment into the tab content container; the camera tab is the exception and opens
 * CameraActivity without becoming selected. The four fragments are created once in onCreate and
 * reused on every switch. The party mode and data selfie fragments get a Listener that changes
 * tabs by clicking tab views. At launch the party mode tab opens if App reports active events, and
 * the events tab opens otherwise. The activity also holds an EventBus registration and a Flurry
 * session for its lifetime and passes a returned country change on to the events fragment.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.domain.EBEvent;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.fragment.DataSelfieFragment;
import com.mivilia.hgr.fragment.EventsFragment;
import com.mivilia.hgr.fragment.MoreFragment;
import com.mivilia.hgr.fragment.PartyModeFragment;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends AppCompatActivity {

    /**
     * Given to fragments so they can switch tabs. The implementation clicks the tab view, so the
     * highlight and the fragment swap go through the same click path as a user tap.
     */
    public interface Listener {
        void showEvents();
        void showPartyMode();
    }

    private PartyModeFragment mPartyModeFragment;
    private EventsFragment mEventsFragment;
    private DataSelfieFragment mDataSelfieFragment;
    private MoreFragment mMoreFragment;

    /**
     * The tab views in bar order. setSelectedTab works out each tab's icon, text and drawable
     * names from its resource entry name.
     */
    private final static int[] tabIds = new int[]{
            R.id.tab_party_mode,
            R.id.tab_events,
            R.id.tab_camera,
            R.id.tab_data_selfie,
            R.id.tab_more
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // EventBus delivers posted EBEvent objects to the public onEvent method. It is unregistered
        // in onDestroy.
        EventBus.getDefault().register(this);

        // Shared by the fragments that need to send the user to another tab.
        Listener tabSwitchListener = new Listener() {
            @Override
            public void showEvents() {
                findViewById(R.id.tab_events).performClick();
            }


            @Override
            public void showPartyMode() {
                findViewById(R.id.tab_party_mode).performClick();
            }
        };
        mPartyModeFragment = new PartyModeFragment();
        mPartyModeFragment.setListener(tabSwitchListener);
        mEventsFragment = new EventsFragment();
        mDataSelfieFragment = new DataSelfieFragment();
        mDataSelfieFragment.setListener(tabSwitchListener);
        mMoreFragment = new MoreFragment();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera tab opens another activity, so the highlight stays on the tab that
                // was already selected.
                if (v.getId() != R.id.tab_camera) {
                    setSelectedTab(v.getId());
                }
                switch (v.getId()) {
                    case R.id.tab_party_mode:
                        showFragment(mPartyModeFragment);
                        break;
                    case R.id.tab_events:
                        showFragment(mEventsFragment);
                        break;
                    case R.id.tab_camera:
                        startActivity(new Intent(HomeActivity.this, CameraActivity.class));
                        break;
                    case R.id.tab_data_selfie:
                        showFragment(mDataSelfieFragment);
                        break;
                    case R.id.tab_more:
                        showFragment(mMoreFragment);
                        break;
                }
            }
        };

        for (int id : tabIds) {
            findViewById(id).setOnClickListener(listener);
        }

        // performClick goes through the shared listener, so the first tab is highlighted and its
        // fragment shown exactly as if it had been tapped.
        Event[] activeEvents = App.getActiveEvents();
        if (activeEvents.length > 0) {
            findViewById(R.id.tab_party_mode).performClick();
        } else {
            findViewById(R.id.tab_events).performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * replace removes whatever fragment is in tabcontent and adds the given one. commit is carried
     * out asynchronously by the fragment manager.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tabcontent, fragment)
                .commit();
    }

    /**
     * Relies on a naming rule. For a tab whose entry name is N, it expects view ids N_icon and
     * N_text and drawables N (normal) and N_green (selected). For example, tab_events needs
     * tab_events_icon, tab_events_text, tab_events and tab_events_green. The chosen tab turns
     * green and every other tab goes back to white.
     */
    private void setSelectedTab(int id) {
        for (int tabId : tabIds) {
            String tabResName = getResources().getResourceEntryName(tabId);
            int iconId = getResources().getIdentifier(tabResName + "_icon", "id", getPackageName());
            int textId = getResources().getIdentifier(tabResName + "_text", "id", getPackageName());
            if (tabId == id) {
                int selectedIconId = getResources().getIdentifier(tabResName + "_green", "drawable", getPackageName());
                ((ImageView) findViewById(iconId)).setImageResource(selectedIconId);
                ((TextView) findViewById(textId)).setTextColor(getResources().getColor(R.color.heineken_green));
            } else {
                int normalIconId = getResources().getIdentifier(tabResName, "drawable", getPackageName());
                ((ImageView) findViewById(iconId)).setImageResource(normalIconId);
                ((TextView) findViewById(textId)).setTextColor(getResources().getColor(R.color.text_white));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 0 and RESULT_OK is treated as a country change. It reaches
        // the events fragment only if that fragment is currently visible.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            EventsFragment fragment = mEventsFragment;
            if (fragment != null && fragment.isVisible()) {
                fragment.onCountryChanged();
            }
        }
    }

    /**
     * The method EventBus finds when the activity registers in onCreate. It takes every posted
     * EBEvent, and no type has a case of its own.
     */
    public void onEvent(EBEvent event) {
        switch(event.type) {
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
         // The Flurry session follows the visible lifetime: it starts in onStart and ends in
         // onStop.
         FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
         FlurryAgent.onEndSession(this);
        super.onStop();
    }

}
