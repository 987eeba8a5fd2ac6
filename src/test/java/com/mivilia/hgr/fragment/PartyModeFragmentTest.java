/*
 * Tests party mode from the app's start, under a Chinese locale so only the cn events each test
 * creates are live. Each test adds its events with TestSupport.cnEvent, passing start, end and a
 * third time that the alarms and the moment follow. It then starts HomeActivity through an
 * ActivityController, so pause and resume can replay the lifecycle checks. The tests cover
 * joining, which starts the counter service, the accelerometer listener and alarms. They also
 * cover leaving when the event is over, the action button with zero or two live events, and the
 * countdown and moment screen at the edges of the event. The helpers drain Robolectric's queues of
 * started services and activities and idle the main looper after clicks.
 */
package com.mivilia.hgr.fragment;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivilia.hgr.HeinekenMomentActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.ProgressStepCount;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.widget.HaloNoiseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

import stubserver.StubServer;

import static com.mivilia.hgr.app.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Party mode from the app's start. The app runs in Chinese, so it lists only events of locale cn,
 * which only these tests add and which each test drops again: a test sees only its own live events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class PartyModeFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppPrefs mPrefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(mApp);
        // Every test runs signed in, since party mode needs a user to join an event.
        TestSupport.signIn("ann@example.com", "secret1");
    }

    @Test
    public void joinsTheLiveEvent() throws Exception {
        long now = System.currentTimeMillis();
        // Live since an hour ago and ending in two hours, with its third time one hour from now.
        String id = TestSupport.cnEvent(now - HOUR, now + 2 * HOUR, now + HOUR);
        ActivityController<HomeActivity> home = TestSupport.startHome();
        SensorManager sensors = (SensorManager) home.get().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer registered on the shadow, the fragment would have no sensor to
        // listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Fragment party = shown(home);
        TestSupport.join(home.get());

        assertEquals(id, mPrefs.getCurrentEvent().getId());
        assertTrue(mPrefs.getPartyStartedAt() >= now);
        assertEquals(ACTION_START_COUNTER, lastService());
        assertTrue(shadowOf(sensors).hasListener((PartyModeFragment) party));
        assertEquals(View.VISIBLE, party.getView().findViewById(R.id.count_down_block).getVisibility());
        // The meter's first reading, with no earlier ones, gives a number.
        HaloNoiseView noise = (HaloNoiseView) ((ViewGroup) party.getView().findViewById(R.id.container)).getChildAt(0);
        // Creating the surface gives the view its drawing thread, whose energy field the test
        // reads after one sensor event.
        noise.surfaceCreated(noise.getHolder());
        ((PartyModeFragment) party).onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 12f}).build());
        float energy = ReflectionHelpers.getField(ReflectionHelpers.getField(noise, "mThread"), "energy");
        noise.surfaceDestroyed(noise.getHolder());
        // A single z reading of 12 with no earlier readings gives 12 − 9.80665 ≈ 2.193 as energy.
        assertEquals(12f - SensorManager.GRAVITY_EARTH, energy, 1e-4f);
        // The alarm tied to the third time fires 90000 ms (90 s) before it.
        assertEquals(now + HOUR - 90000, alarm(home.get(), ACTION_HM_PREPARE));
        assertEquals(now + 2 * HOUR, alarm(home.get(), ACTION_EVENT_END));
        // Joining uploads steps off the main thread; the test waits until the upload time is
        // recorded.
        TestSupport.waitFor(() -> mPrefs.getLastStepsUpload() > 0);
        // Back in party mode within 15 minutes: no second upload (a later request done first).
        home.pause().resume();
        boolean[] later = {false};
        // A request sent after the resume and waited for gives any second upload time to reach the
        // server before the count.
        WebApi.getEvent(id, e -> later[0] = true, null);
        TestSupport.waitFor(() -> later[0]);
        assertEquals(1, StubServer.state().getAsJsonArray("steps").asList().stream()
                .filter(s -> id.equals(s.getAsJsonObject().get("eventId").getAsString())).count());

        // So far: seven rows give the oldest five summed, then the newest two.
        for (int i = 1; i <= 7; i++) {
            // Seven rows with step counts 1 to 7, each a millisecond apart.
            new ProgressStepCount(id, now + i, i).save();
        }
        click(party, R.id.tab_so_far);
        ViewGroup container = party.getView().findViewById(R.id.container);
        // The so-far view is the container's last child, added after the meter.
        View progress = container.getChildAt(container.getChildCount() - 1);
        // Oldest five: 1+2+3+4+5 = 15; newest two: 6+7 = 13.
        assertArrayEquals(new int[]{15, 13}, (int[]) ReflectionHelpers.getField(progress, "mStepCounts"));
        // Each frame draws the same rings.
        assertTrue(draw(progress).sameAs(draw(progress)));
        // The so-far tab unregisters the sensor listener, and right now registers it again.
        assertFalse(shadowOf(sensors).hasListener((PartyModeFragment) party));
        // Right now: the meter again.
        click(party, R.id.tab_right_now);
        assertTrue(shadowOf(sensors).hasListener((PartyModeFragment) party));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void buttonFollowsTheLiveEvents() throws Exception {
        long now = System.currentTimeMillis();
        // Joined before, and over now: party mode is left.
        String over = TestSupport.cnEvent(now - 3 * HOUR, now - HOUR, now - 2 * HOUR);
        ActivityController<HomeActivity> home = TestSupport.startHome();
        for (Event e : App.getEvents()) {
            // Makes the ended event current, as if joined earlier, using the copy the app loaded.
            if (e.getId().equals(over)) mPrefs.setCurrentEvent(e);
        }
        mPrefs.setPartyStartedAt(now - 3 * HOUR);
        // A stored step row that leaving party mode must delete.
        new ProgressStepCount(over, now, 5).save();
        home.get().findViewById(R.id.tab_party_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the tab with the current event over clears it, remembers it as last event,
        // resets the start time and stops the counter.
        assertNull(mPrefs.getCurrentEvent());
        assertEquals(over, mPrefs.getLastEvent().getId());
        assertEquals(0, mPrefs.getPartyStartedAt());
        assertEquals(ACTION_STOP_COUNTER, lastService());
        assertEquals(0, ProgressStepCount.count(ProgressStepCount.class, null, null));

        // No live event: the button opens the events tab.
        Fragment party = shown(home);
        // With no live event, the button asks the user to attend one and opens the events tab.
        assertEquals(mApp.getString(R.string.attend_an_event), ((TextView) party.getView().findViewById(R.id.btn_action)).getText().toString());
        click(party, R.id.btn_action);
        assertTrue(shown(home) instanceof EventsFragment);

        // Two live events: the chooser picks one.
        TestSupport.cnEvent(now - HOUR, now + HOUR, now);
        String second = TestSupport.cnEvent(now - HOUR, now + HOUR, now + HOUR / 2);
        // A fresh start loads the two events just added.
        home = TestSupport.startHome();
        click(shown(home), R.id.btn_action);
        ViewGroup chooser = (ViewGroup) home.get().getSupportFragmentManager().findFragmentByTag("event_chooser").getView();
        // The chooser has one child per live event, each tagged with its Event.
        assertEquals(2, chooser.getChildCount());
        for (int i = 0; i < 2; i++) {
            if (((Event) chooser.getChildAt(i).getTag()).getId().equals(second)) chooser.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, mPrefs.getCurrentEvent().getId());
        assertEquals(ACTION_START_COUNTER, lastService());
    }

    /** The moment's countdown stops when the party ends before the moment. */
    @Test
    public void leavingPartyModeStopsTheCountdown() throws Exception {
        // The event ends five seconds from now, an hour before its third time.
        long end = System.currentTimeMillis() + 5000;
        TestSupport.cnEvent(end - HOUR, end, end + HOUR);
        ActivityController<HomeActivity> home = TestSupport.startHome();
        Fragment party = shown(home);
        TestSupport.join(home.get());
        // Sleeps until the end has passed.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        // The resume sees the event over and leaves party mode.
        home.pause().resume();
        assertNull(mPrefs.getCurrentEvent());
        Timer timer = ReflectionHelpers.getField(party, "mTimer");
        TestSupport.assertCancelled(timer);
    }

    /** Back in party mode while the moment is under way: no second moment screen. */
    @Test
    public void resumingInTheMomentOpensNoSecondMoment() throws Exception {
        long now = System.currentTimeMillis();
        // The event's third time is now, and the user joined an hour ago.
        String id = TestSupport.cnEvent(now - HOUR, now + HOUR, now);
        mPrefs.setCurrentEvent(TestSupport.event(id));
        mPrefs.setPartyStartedAt(now - HOUR);
        ActivityController<HomeActivity> home = TestSupport.startHome();
        assertTrue(shown(home) instanceof PartyModeFragment);
        // Drains every activity started during startup and checks that none is the moment screen.
        for (Intent i; (i = shadowOf(home.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(HeinekenMomentActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Fragment shown(ActivityController<HomeActivity> home) {
        // The fragment currently in the tab container, which is the tab on screen.
        return home.get().getSupportFragmentManager().findFragmentById(R.id.tabcontent);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastService() {
        String action = null;
        // Drains the started-services queue and returns the last action, or null if none was
        // started; a later call sees only services started after this one.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            action = i.getAction();
        }
        return action;
    }

    private static long alarm(Context context, String action) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // Trigger time of the first scheduled alarm whose pending intent carries this action,
            // or -1 if there is none.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a.triggerAtTime;
        }
        return -1;
    }
}
