/*
 * Runs the event detail screen against the stub server's events and pictures. open() fetches an
 * event through WebApi and starts EventActivity with it as JSON, as the list would; the first test
 * instead gets there by tapping a row on the home screen's events tab. Tabs are switched through
 * click(), which also checks that the tapped tab turns green. Attending stores the event in
 * AppPrefs and schedules reminder alarms, read back from the shadow AlarmManager. notified() fires
 * one alarm's broadcast through EventAlarmReceiver and returns the text of the notification it
 * posts. remindersOnlyWhileAhead adds events timed relative to now to see which reminders survive.
 */
package com.mivilia.hgr;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.background.EventAlarmReceiver;
import com.mivilia.hgr.domain.DJ;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event detail: location, DJs and tickets or photos tabs with the server's pictures,
 * "I will attend" stored with its reminders, and the reminders' notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Opens the event as the events list does, with the server's copy of it. */
    private EventActivity open(String id) throws Exception {
        Event[] event = new Event[1];
        // The event is held in an array so the callback can fill it; no error callback is given,
        // so a failed fetch shows only as the wait below never ending.
        WebApi.getEvent(id, e -> event[0] = e, null);
        TestSupport.waitFor(() -> event[0] != null);
        // Serialized with Gson into the "event" extra, the form the screen reads its event from.
        Intent intent = new Intent(mApp, EventActivity.class).putExtra("event", new Gson().toJson(event[0]));
        return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
    }

    /** The server's pictures of the event and type. */
    private static int pictures(String eventId, String type) {
        // Counts the stub server's pictures matching both the event id and the type; tests compare
        // the pager's page count to this.
        int n = 0;
        for (JsonElement p : StubServer.state().getAsJsonArray("eventPictures"))
            if (p.getAsJsonObject().get("eventId").getAsString().equals(eventId)
                    && p.getAsJsonObject().get("type").getAsString().equals(type))
                n++;
        return n;
    }

    private static String ts(long time) {
        // Turns epoch milliseconds into the timestamp string form used by TimeUtils and
        // StubServer.addEvent.
        return TimeUtils.getTsFromDate(new Date(time));
    }

    private static String text(EventActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(EventActivity a, int tab) {
        a.findViewById(tab).performClick();
        // Lets the tab switch run before the background is checked; the background must be a
        // ColorDrawable or the cast fails.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getResources().getColor(R.color.tab_green),
                ((ColorDrawable) a.findViewById(tab).getBackground()).getColor());
    }

    private List<ScheduledAlarm> alarms() {
        // Every alarm still scheduled, whichever event set it, so counts add up across opened
        // events.
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Delivers the alarm's broadcast to its receiver, as the system does when it goes off. */
    private String notified(ScheduledAlarm alarm) {
        // The saved intent behind the alarm's PendingIntent must target EventAlarmReceiver.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EventAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Calls the receiver directly with the application context, as the system would when the
        // alarm fires.
        new EventAlarmReceiver().onReceive(mApp, broadcast);
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(80);
        // If nothing was posted under that id, getNotification gives null and this line throws.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void showsTheEventAndSetsItsReminders() throws Exception {
        TestSupport.signIn("ann@example.com", "secret1");
        HomeActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.tab_events).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) home.findViewById(R.id.listView);
        // Scans list rows until it finds the event with id "3".
        int row = 0;
        while (!((Event) list.getItemAtPosition(row)).getId().equals("3"))
            row++;
        Event event = (Event) list.getItemAtPosition(row);
        // Passes the row view the adapter builds, so the click behaves as a real tap on that row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        EventActivity a = Robolectric.buildActivity(EventActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        // Location: city, club, brief and the server's pictures (one: no dots).
        assertEquals("Tokyo", text(a, R.id.city));
        assertEquals("Tower Room", text(a, R.id.location));
        // The time line shows the event's brief text.
        assertEquals(event.getBrief(), text(a, R.id.time));
        ViewPager images = (ViewPager) a.findViewById(R.id.images);
        // Pictures arrive asynchronously, so the pager's adapter is set some time after the screen
        // opens.
        TestSupport.waitFor(() -> images.getAdapter() != null);
        assertEquals(pictures("3", "location"), images.getAdapter().getCount());
        // With a single location picture there are no dots, and an event that has not yet run has
        // no photos tab.
        assertEquals(View.GONE, a.findViewById(R.id.dots).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tab_photos).getVisibility());

        // DJs: name and bio follow the page, and so does the highlighted dot.
        click(a, R.id.tab_djs);
        DJ[] djs = event.getDJs();
        // The same pager shows DJ pages. Turning to page 1 switches both the name and the bio line
        // to the second DJ.
        ViewPager pages = (ViewPager) a.findViewById(R.id.images);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(djs[0].getName(), text(a, R.id.city));
        pages.setCurrentItem(1);
        assertEquals(djs[1].getName(), text(a, R.id.city));
        assertEquals(djs[1].getBio(), text(a, R.id.tv_detail));
        ImageView dot = (ImageView) ((ViewGroup) a.findViewById(R.id.dots)).getChildAt(1);
        assertEquals(R.drawable.dot_highlighted, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // Tickets: agency, then phone and site as links.
        click(a, R.id.tab_tickets);
        TextView detail = (TextView) a.findViewById(R.id.tv_detail);
        assertTrue(detail.getText().toString().startsWith("Tokyo Tickets\n\n"));
        // Exactly two links: the first must dial the agency phone and the second must open its
        // site.
        ClickableSpan[] links = ((Spanned) detail.getText()).getSpans(0, detail.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(detail);
        assertEquals("tel:" + event.getTicketAgencyPhone(), shadowOf(a).getNextStartedActivity().getData().toString());
        links[1].onClick(detail);
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(event.getTicketAgencyWeb(), site.getData().toString());

        // I will attend: stored, with both reminders; each posts a notification with the name.
        TextView attend = (TextView) a.findViewById(R.id.btn_action);
        assertEquals(a.getString(R.string.i_will_attend), attend.getText().toString());
        attend.performClick();
        // Attending stores the event as the first of the user's events and relabels the button.
        assertEquals("3", AppPrefs.get(mApp).getMyEvents().get(0).getId());
        assertEquals(a.getString(R.string.i_am_going), attend.getText().toString());
        long start = event.getStartTime().getTime();
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            // The two alarms fire 24 hours and 1 hour before the start. Each must match one time
            // exactly, and its text is chosen by which one it is, with the event name filled in.
            boolean day = alarm.triggerAtTime == start - 24 * 3600000L;
            assertTrue(day || alarm.triggerAtTime == start - 3600000L);
            assertEquals(String.format(a.getString(day ? R.string.event_is_1day_away : R.string.event_is_1hour_away),
                    "Summer Night"), notified(alarm));
        }

        // A second tap takes it back.
        attend.performClick();
        assertTrue(AppPrefs.get(mApp).getMyEvents().isEmpty());
        assertEquals(a.getString(R.string.i_will_attend), attend.getText().toString());
    }

    @Test
    public void finishedEventShowsPhotosAndNoAttend() throws Exception {
        // Event "1" is over: tickets and attend are hidden. Its photos tab pages through the
        // postparty pictures, with one dot per picture, visible because there are more than one.
        EventActivity a = open("1");
        assertEquals(View.GONE, a.findViewById(R.id.tab_tickets).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_action).getVisibility());
        click(a, R.id.tab_photos);
        ViewPager images = (ViewPager) a.findViewById(R.id.images);
        TestSupport.waitFor(() -> images.getAdapter() != null);
        int n = pictures("1", "postparty");
        assertTrue(n > 1);
        assertEquals(n, images.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.dots).getVisibility());
        assertEquals(n, ((ViewGroup) a.findViewById(R.id.dots)).getChildCount());
    }

    @Test
    public void remindersOnlyWhileAhead() throws Exception {
        long now = System.currentTimeMillis();
        // Each event starts at the first timestamp. "in-5h" gets only its 1-hour reminder, at
        // now+4h, because its day reminder would be 19 hours in the past.
        StubServer.addEvent("t10-in-5h", "3", ts(now + 5 * 3600000), ts(now + 9 * 3600000), ts(now + 7 * 3600000));
        StubServer.addEvent("t10-in-30m", "3", ts(now + 1800000), ts(now + 5 * 3600000), ts(now + 3600000));

        open("t10-in-5h").findViewById(R.id.btn_action).performClick();
        assertEquals(1, alarms().size());
        // Trigger times are compared within one minute.
        assertEquals(now + 4 * 3600000, alarms().get(0).triggerAtTime, 60000);

        // Starting in 30 minutes, this event has both reminder times in the past. No alarm is
        // added and the existing one is unchanged, yet the event is still stored, giving two
        // events.
        open("t10-in-30m").findViewById(R.id.btn_action).performClick();
        assertEquals(1, alarms().size());
        assertEquals(now + 4 * 3600000, alarms().get(0).triggerAtTime, 60000);
        assertEquals(2, AppPrefs.get(mApp).getMyEvents().size());

        // Another event's reminder comes beside it.
        StubServer.addEvent("t10-in-3h", "3", ts(now + 3 * 3600000), ts(now + 9 * 3600000), ts(now + 7 * 3600000));
        // Starting in 3 hours, its 1-hour reminder at now+2h is still ahead and joins the existing
        // alarm.
        open("t10-in-3h").findViewById(R.id.btn_action).performClick();
        assertEquals(2, alarms().size());
    }
}
