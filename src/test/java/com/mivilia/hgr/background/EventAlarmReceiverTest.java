package com.mivilia.hgr.background;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivilia.hgr.HeinekenMomentActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.ProgressStepCount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.StubServer;

import static com.mivilia.hgr.app.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarms party mode sets, as they go off: HM_PREPARE opens the moment (or notifies in the
 * background); EVENT_END closes the night and, seven hours on, GENERATE_DATASELFIE starts
 * DataSelfieService. The app runs in Chinese so that only this test's event (locale cn) is live; it
 * is dropped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class EventAlarmReceiverTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppPrefs mPrefs;
    private AlarmManager mAlarms;
    private String mId;
    private ActivityController<HomeActivity> mHome;

    /** From the launcher to party mode in a live event. */
    @Before
    public void joinFromStart() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(mApp);
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        TestSupport.signIn("bo@example.com", "secret2");
        long now = System.currentTimeMillis();
        mId = TestSupport.cnEvent(now - HOUR, now + 2 * HOUR, now + HOUR);
        mHome = TestSupport.startHome();
        TestSupport.join(mHome.get());
        shadowOf(mApp).clearStartedServices();
    }

    @Test
    public void prepareOpensTheMoment() {
        // In front: the moment screen opens, from the alarm and from party mode hearing of it.
        fire(ACTION_HM_PREPARE);
        assertEquals(HeinekenMomentActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HeinekenMomentActivity.class.getName(), shadowOf(mHome.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // In the background: a notification instead.
        shadowOf(mApp).clearNextStartedActivities();
        mHome.pause().stop();
        fire(ACTION_HM_PREPARE);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(mApp.getString(R.string.heineken_moment), shadowOf(shadowOf(notifications).getNotification(80)).getContentText());
    }

    @Test
    public void eventEndClosesTheNight() throws Exception {
        // The night as the step counter left it.
        mPrefs.setInitSteps(1000);
        mPrefs.setLastRecordSteps(1400);
        new ProgressStepCount(mId, 0, 40).save();

        fire(ACTION_EVENT_END);
        assertNull(mPrefs.getCurrentEvent());
        assertEquals(mId, mPrefs.getLastEvent().getId());
        assertEquals(0, mPrefs.getPartyStartedAt());
        assertEquals(ACTION_STOP_COUNTER, shadowOf(mApp).getNextStartedService().getAction());
        assertEquals(0, ProgressStepCount.count(ProgressStepCount.class, null, null));
        TestSupport.waitFor(() -> StubServer.state().getAsJsonArray("steps").asList().stream().anyMatch(s ->
                mId.equals(s.getAsJsonObject().get("eventId").getAsString()) && s.getAsJsonObject().get("count").getAsInt() == 400));

        assertEquals(System.currentTimeMillis() + 7 * HOUR, fire(ACTION_GENERATE_DATASELFIE), 60000);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(DataSelfieService.class.getName(), service.getComponent().getClassName());
        assertEquals(mId, service.getStringExtra(EXTRA_EVENT_ID));
    }

    /** The alarm goes off: its broadcast reaches the receiver, as the system delivers it. Returns its time. */
    private long fire(String action) {
        for (ScheduledAlarm a : shadowOf(mAlarms).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                new EventAlarmReceiver().onReceive(mApp, intent);
                return a.triggerAtTime;
            }
        }
        throw new AssertionError("no alarm " + action);
    }
}
