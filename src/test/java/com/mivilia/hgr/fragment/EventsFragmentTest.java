/*
 * Tests the events tab end to end against the stub server, driving HomeActivity through its tab
 * buttons and reading rows straight from the list adapter. The single test adds events to the
 * server after the app has loaded, then shows two things: a recent fetch is reused, and a list
 * older than five minutes is fetched again. It then checks the rows' content, colour and order,
 * filters by country through the picker, and opens an event. pickCountry and clickAction reach the
 * picker the way a user would: a menu tap, a result returned to HomeActivity, and the main looper
 * idled so the filter is applied.
 */
package com.mivilia.hgr.fragment;

import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.CountryListActivity;
import com.mivilia.hgr.EventActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Country;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The events tab: the server's events listed and sorted, the country filter through
 * CountryListActivity, a row opening EventActivity, and fetching again when the list is stale.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * Formats a time offset in milliseconds from now as a server timestamp, so ts(-3600000) is one
     * hour ago and ts(60000) one minute ahead.
     */
    private static String ts(long offset) {
        return TimeUtils.getTsFromDate(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Passing null as the recycled view makes the adapter inflate a fresh row, so each row read
     * reflects only position i.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Finds the action bar's item for the menu id and clicks it, as a tap would. */
    private static boolean clickAction(View view, int itemId) {
        // Searches the view tree depth first and clicks the first action item with this id,
        // returning performClick's result; false means no such item was found anywhere below view.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId)
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickAction(((ViewGroup) view).getChildAt(i), itemId))
                    return true;
        return false;
    }

    /** Picks the country through the events tab's menu and CountryListActivity; returns its row. */
    private static View pickCountry(HomeActivity home, String code) {
        // The events tab's filter item has menu id 0; asserting the click proves the item was
        // found in the action bar.
        assertTrue(clickAction(home.getWindow().getDecorView(), 0));
        IntentForResult start = shadowOf(home).getNextStartedActivityForResult();
        // The picker must have been started for a result and in events mode, which is what makes
        // it show per-country event counts.
        assertTrue(start.intent.getBooleanExtra(CountryListActivity.EXTRA_FOR_EVENTS, false));
        // Building the picker from the captured intent runs it with the same extras HomeActivity
        // sent.
        CountryListActivity picker = Robolectric.buildActivity(CountryListActivity.class, start.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.country_list);
        assertEquals("all_countries", ((Country) list.getItemAtPosition(0)).getCode());
        int i = 0;
        // Walks the picker list until the row with this country code is found.
        while (!((Country) list.getItemAtPosition(i)).getCode().equals(code))
            i++;
        // The row is inflated before the click so the caller can read its count text afterwards.
        View row = row(list, i);
        list.performItemClick(row, i, 0);
        // Hands the picker's result code and intent back to HomeActivity as the framework would;
        // idling the looper then lets the tab apply the filter.
        shadowOf(home).receiveResult(start.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        return row;
    }

    @Test
    public void listsFetchesFiltersAndOpensEvents() throws Exception {
        TestSupport.signIn("ann@example.com", "secret1");
        HomeActivity home = TestSupport.startHome().get();
        // Starting on the More tab makes the later tab_events clicks real tab switches, which is
        // when the tab decides whether to fetch.
        home.findViewById(R.id.tab_more).performClick();
        ShadowLooper.idleMainLooper();
        // Live for a minute only (the app is loaded by now); counting down from five hours.
        StubServer.addEvent("t10-list-live", "3", ts(-3600000), ts(60000), ts(30000));
        StubServer.addEvent("t10-list-live2", "3", ts(-1800000), ts(60000), ts(30000));
        StubServer.addEvent("t10-list-soon", "3", ts(5 * 3600000), ts(9 * 3600000), ts(7 * 3600000));

        // Fetched at the start, under five minutes ago: the tab shows those and asks for none.
        Event[] cached = App.getEvents();
        home.findViewById(R.id.tab_events).performClick();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // Same reference after a second of waiting: no fetch ran, so the events added just above
        // are not listed yet.
        assertTrue(App.getEvents() == cached);
        assertEquals(cached.length, ((ListView) home.findViewById(R.id.listView)).getCount());

        // Over five minutes later the tab fetches again.
        home.findViewById(R.id.tab_more).performClick();
        ShadowLooper.idleMainLooper();
        // 301000 ms back puts the last update one second past five minutes, just over the limit
        // that triggers a fetch.
        AppPrefs.get(RuntimeEnvironment.getApplication()).setLastEventsUpdate(System.currentTimeMillis() - 301000);
        home.findViewById(R.id.tab_events).performClick();
        // Blocks until the fetch stores a new array, because the fetch finishes off the main
        // thread.
        TestSupport.waitFor(() -> App.getEvents() != cached);
        ListView list = (ListView) home.findViewById(R.id.listView);
        Event[] events = App.getEvents();
        assertEquals(events.length, list.getCount());

        int green = home.getResources().getColor(R.color.text_green);
        String seen = "";
        for (int i = 0; i < list.getCount(); i++) {
            Event e = (Event) list.getItemAtPosition(i);
            View row = row(list, i);
            // Comparing the concatenations checks city, club name and brief in one assertion.
            assertEquals(e.getClub().getCity() + e.getClub().getName() + e.getBrief(),
                    text(row, R.id.city) + text(row, R.id.location) + text(row, R.id.time));
            boolean live = e.getStatus() == Event.Status.LIVE_NOW;
            assertEquals(live, ((TextView) row.findViewById(R.id.city)).getCurrentTextColor() == green);
            assertEquals(live ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.live_now).getVisibility());
            // Live events first, each group by start time.
            if (i > 0) {
                Event before = (Event) list.getItemAtPosition(i - 1);
                boolean liveBefore = before.getStatus() == Event.Status.LIVE_NOW;
                // Either the previous row is live and this one is not, or both share a status and
                // this start is not earlier; a live row after a non-live one fails both branches.
                assertTrue(liveBefore && !live || liveBefore == live && !e.getStartTime().before(before.getStartTime()));
            }
            if (e.getId().equals("t10-list-soon"))
                assertEquals("4hrs", text(row, R.id.number) + text(row, R.id.unit));
            // The trailing space keeps "t10-list-live " from also matching "t10-list-live2 " in
            // the contains checks below.
            seen += e.getId() + " ";
        }
        assertTrue(seen.contains("t10-list-live ") && seen.contains("t10-list-live2 ") && seen.contains("t10-list-soon "));

        // The picker in events mode: all countries first with every event, then a count a country;
        // hongkong takes "Hong Kong SAR" too.
        View hongkong = pickCountry(home, "hongkong");
        // Counts Hong Kong SAR events in the full fetched array; the picker's count and the
        // filtered list must both equal it.
        int hk = 0;
        for (Event e : events)
            if (e.getClub().getCountry().equals("Hong Kong SAR"))
                hk++;
        assertTrue(hk > 0);
        assertEquals(String.valueOf(hk), text(hongkong, R.id.count));
        assertEquals(hk, list.getCount());
        assertEquals("Hong Kong SAR", ((Event) list.getItemAtPosition(0)).getClub().getCountry());

        // Picking all countries again must restore the full list and show the total as its count.
        assertEquals(String.valueOf(events.length), text(pickCountry(home, "all_countries"), R.id.count));
        assertEquals(events.length, list.getCount());

        // A tapped row opens the event.
        Event first = (Event) list.getItemAtPosition(0);
        list.performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        // The event reaches EventActivity as a Gson JSON string in the "event" extra; comparing
        // ids shows it is the tapped row's event.
        assertEquals(first.getId(), new Gson().fromJson(open.getStringExtra("event"), Event.class).getId());
    }
}
