/*
 * Signs in a user and drives HomeActivity's five tabs. After each tap it checks which fragment
 * sits in tabcontent and that only that tab's icon and label are highlighted. assertShown finds
 * each tab's views and expected drawables by resource name, built from NAMES. TABS and NAMES must
 * therefore list the tabs in the same order, and the selected argument indexes both. The second
 * test controls the start tab through the events the app holds: a live event added to the stub
 * server, then App.setEvents with only non-live events.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilia.hgr.app.App;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.fragment.DataSelfieFragment;
import com.mivilia.hgr.fragment.EventsFragment;
import com.mivilia.hgr.fragment.MoreFragment;
import com.mivilia.hgr.fragment.PartyModeFragment;
import com.mivilia.hgr.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tabs: the start tab, each tab's fragment and highlight, the camera tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final int[] TABS = {R.id.tab_party_mode, R.id.tab_events, R.id.tab_camera,
            R.id.tab_data_selfie, R.id.tab_more};
    /**
     * Position i names tab i's resources. For example, "tab_more" gives the ids tab_more_icon and
     * tab_more_text and the drawables tab_more or tab_more_green.
     */
    private static final String[] NAMES = {"tab_party_mode", "tab_events", "tab_camera",
            "tab_data_selfie", "tab_more"};

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.signIn("ann@example.com", "secret1");
    }

    private static String ts(long offset) {
        // The offset is relative to now, so negative values give past times.
        return TimeUtils.getTsFromDate(new Date(System.currentTimeMillis() + offset));
    }

    /** The fragment shown is of the given class, and only tab `selected` is green. */
    private static void assertShown(HomeActivity home, Class<? extends Fragment> fragment, int selected) {
        // Lets pending fragment transactions commit before tabcontent is inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.tabcontent)));
        for (int i = 0; i < TABS.length; i++) {
            // With selected 4, tab 4 expects "tab_more_green" and tab 1 expects plain
            // "tab_events".
            String drawable = NAMES[i] + (i == selected ? "_green" : "");
            ImageView icon = (ImageView) home.findViewById(home.getResources().getIdentifier(NAMES[i] + "_icon", "id", home.getPackageName()));
            TextView text = (TextView) home.findViewById(home.getResources().getIdentifier(NAMES[i] + "_text", "id", home.getPackageName()));
            // The icon's drawable is identified by the resource it was created from, compared by
            // entry name.
            assertEquals(drawable, home.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
            // The selected label takes the green colour resource; every other label must be
            // text_white.
            assertEquals(home.getResources().getColor(i == selected ? R.color.heineken_green : R.color.text_white),
                    text.getCurrentTextColor());
        }
    }

    @Test
    public void tabsShowTheirFragmentsFromTheStart() throws Exception {
        // The controller is kept so the activity can be torn down at the end.
        ActivityController<HomeActivity> controller = TestSupport.startHome();
        HomeActivity home = controller.get();
        home.findViewById(R.id.tab_events).performClick();
        assertShown(home, EventsFragment.class, 1);
        // A country picked (request 0) reaches the events shown.
        home.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("HGR").stream().anyMatch(l -> l.msg.startsWith("Country Changed To:")));
        home.findViewById(R.id.tab_data_selfie).performClick();
        assertShown(home, DataSelfieFragment.class, 3);
        home.findViewById(R.id.tab_more).performClick();
        assertShown(home, MoreFragment.class, 4);
        home.findViewById(R.id.tab_party_mode).performClick();
        assertShown(home, PartyModeFragment.class, 0);

        // The camera tab opens the camera and leaves the tab shown as it was.
        home.findViewById(R.id.tab_camera).performClick();
        // The camera tab starts CameraActivity but leaves party mode shown and highlighted.
        assertEquals(CameraActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertShown(home, PartyModeFragment.class, 0);

        // Closed, home leaves the EventBus.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(home));
    }

    @Test
    public void opensOnPartyModeOnlyWhenAnEventIsLive() throws Exception {
        TestSupport.startHome();
        // Live for a minute (the app is loaded by now).
        StubServer.addEvent("t10-home-live", "3", ts(-3600000), ts(60000), ts(30000));
        // A freshly started home opens on party mode, index 0, while such an event is held.
        assertShown(TestSupport.startHome().get(), PartyModeFragment.class, 0);

        // Only events whose status is not LIVE_NOW are kept; with those as the app's events, a new
        // home opens on the events tab instead.
        ArrayList<Event> notLive = new ArrayList<>();
        for (Event e : App.getEvents())
            if (e.getStatus() != Event.Status.LIVE_NOW)
                notLive.add(e);
        App.setEvents(notLive.toArray(new Event[0]));
        assertShown(Robolectric.buildActivity(HomeActivity.class).setup().get(), EventsFragment.class, 1);
    }
}
