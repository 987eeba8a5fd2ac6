/*
 * Drives StepCounterService the way the system would. start() takes the last queued START intent,
 * builds a fresh service, gives its SensorManager one sensor of the chosen type and runs the
 * intent; stop() does the same for STOP. Sensor events go straight to the registered listeners,
 * and the recording alarm is fired by calling StepCounterReceiver with its saved intent. The
 * listener and the detector are static fields of the service, read by reflection, so the same
 * object is seen across separate service instances. mSensors is set only in start(), so sensor
 * events and listener checks must come after it.
 */
package com.mivilia.hgr.background;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.ProgressStepCount;
import com.mivilia.hgr.domain.StepCount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.mivilia.hgr.app.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Step counting from joining a live event: the step counter (else StepDetector on the
 * accelerometer), StepCount rows every five minutes, ProgressStepCount rows every 10 s. The app runs
 * in Chinese so that only this test's event (locale cn) is live; it is dropped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class StepCounterServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Its shadow lists the scheduled alarms that recordAlarm() and the cancel check search.
     */
    private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    private AppPrefs mPrefs;
    private SensorManager mSensors;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(mApp);
    }

    @Test
    public void countsTheStepsOfTheNight() throws Exception {
        TestSupport.signIn("bo@example.com", "secret2");
        long now = System.currentTimeMillis();
        // The event is live now and ends in an hour.
        String id = TestSupport.cnEvent(now - HOUR, now + HOUR, now + HOUR / 2);
        HomeActivity home = TestSupport.startHome().get();
        TestSupport.join(home);

        // Party mode's START, on a phone with a step counter: steps since boot, the first the baseline.
        long started = System.currentTimeMillis();
        // Joining queued START; running it with a step-counter sensor present registers the static
        // mListener.
        Sensor counter = start(Sensor.TYPE_STEP_COUNTER);
        Object listener = ReflectionHelpers.getStaticField(StepCounterService.class, "mListener");
        assertTrue(shadowOf(mSensors).getListeners().contains(listener));
        // Counter readings are cumulative since boot: the first, 1000, becomes the baseline, and
        // the night so far is 1025 - 1000 = 25.
        for (float total : new float[]{1000, 1010, 1025}) {
            shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{total}).build());
        }
        assertEquals(1000, mPrefs.getInitSteps());

        // Every 10 s a progress row, which reaches "my night so far".
        home.findViewById(R.id.tab_so_far).performClick();
        ViewGroup container = (ViewGroup) home.findViewById(R.id.container);
        // The view fills its counts later than the click, so the test polls the newest child of
        // the container.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(container.getChildAt(container.getChildCount() - 1), "mStepCounts") != null);
        // One progress row so far, holding 25.
        assertArrayEquals(new int[]{25}, (int[]) ReflectionHelpers.getField(container.getChildAt(container.getChildCount() - 1), "mStepCounts"));
        assertEquals(25, ProgressStepCount.listAll(ProgressStepCount.class).get(0).count);

        // Every five minutes, at the next five-minute mark, the steps since the last record.
        ScheduledAlarm record = recordAlarm();
        // The alarm falls after counting started and within five minutes of now.
        assertTrue(record.triggerAtTime > started && record.triggerAtTime <= System.currentTimeMillis() + 300000);
        // The trigger second is divisible by 300, so it lands on a five-minute wall-clock mark
        // such as 12:35:00 rather than 12:33:17.
        assertEquals(0, record.triggerAtTime / 1000 % 300);
        // The first record holds 1025 - 1000 = 25, the steps since the baseline.
        new StepCounterReceiver().onReceive(mApp, shadowOf(record.operation).getSavedIntent());
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{1040}).build());
        // After the counter reaches 1040, the second record holds 1040 - 1025 = 15, the steps
        // since the first record.
        new StepCounterReceiver().onReceive(mApp, shadowOf(recordAlarm().operation).getSavedIntent());
        // This event's rows sorted by time, so index 0 is the first record.
        List<StepCount> records = StepCount.find(StepCount.class, "event = ?", new String[]{id}, null, "time", null);
        assertEquals(25, records.get(0).count);
        assertEquals(15, records.get(1).count);

        // STOP unregisters and cancels the alarms; a later START (the next event) counts again.
        stop();
        assertFalse(shadowOf(mSensors).getListeners().contains(listener));
        // No alarm aimed at StepCounterReceiver may remain after STOP.
        assertEquals(0, shadowOf(mAlarms).getScheduledAlarms().stream().filter(a ->
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(StepCounterReceiver.class.getName())).count());
        // Queues a fresh START, as the next event's party mode would.
        StepCounterService.startCounter(mApp);
        start(Sensor.TYPE_STEP_COUNTER);
        assertTrue(shadowOf(mSensors).getListeners().contains(listener));
        stop();
    }

    @Test
    public void fallsBackToTheAccelerometer() {
        StepCounterService.startCounter(mApp);
        Sensor accelerometer = start(Sensor.TYPE_ACCELEROMETER);
        assertTrue(shadowOf(mSensors).getListeners().contains(ReflectionHelpers.getStaticField(StepCounterService.class, "mDetector")));
        // Two strides, counted from zero.
        for (float z : new float[]{9.8f, 13f, 8f, 13f, 8f}) {
            // z rests near gravity at 9.8, and each rise to 13 followed by a fall to 8 makes one
            // stride.
            shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build());
        }
        // The detector path leaves the since-boot baseline at 0 and keeps its running count in
        // current steps.
        assertEquals(0, mPrefs.getInitSteps());
        assertEquals(2, mPrefs.getCurrentSteps());
        stop();
    }

    /** Runs the last START the app sent, on a phone with a sensor of the given type. */
    private Sensor start(int type) {
        Intent start = lastService();
        assertEquals(ACTION_START_COUNTER, start.getAction());
        // A new instance for each intent; create() runs onCreate before the intent is handled.
        StepCounterService service = Robolectric.buildService(StepCounterService.class, start).create().get();
        mSensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(type);
        // Added before onHandleIntent so the service finds the sensor when it picks its listener.
        shadowOf(mSensors).addSensor(sensor);
        service.onHandleIntent(start);
        return sensor;
    }

    private void stop() {
        // stopCounter only queues STOP; the intent is then run here on a new service instance.
        StepCounterService.stopCounter(mApp);
        Intent stop = lastService();
        Robolectric.buildService(StepCounterService.class, stop).create().get().onHandleIntent(stop);
    }

    private Intent lastService() {
        Intent last = null;
        // Drains the queue and keeps the last intent, so a later call sees only newer ones;
        // returns null when nothing was queued.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            last = i;
        }
        return last;
    }

    private ScheduledAlarm recordAlarm() {
        for (ScheduledAlarm a : shadowOf(mAlarms).getScheduledAlarms()) {
            // Returns the first RECORD_STEPS alarm, or null if there is none, in which case
            // callers fail on triggerAtTime.
            if (ACTION_RECORD_STEPS.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }
}
