/*
 * Counts steps in the background and records them per event. Callers send one of three actions
 * through the static start, stop and check helpers, and onHandleIntent routes both start and check
 * to checkService, which registers a sensor only when no recording alarm exists or the sensor
 * manager is null. Sensor callbacks write running totals into AppPrefs. A timer turns the growth
 * since the last record into a saved ProgressStepCount every ten seconds, and two alarms are
 * scheduled toward StepCounterReceiver. State lives in static fields so it outlives each
 * short-lived IntentService instance within the process.
 */
package com.mivilia.hgr.background;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.ProgressStepCount;
import com.mivilia.hgr.util.AlarmUtils;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class StepCounterService extends IntentService implements Constants {

    /**
     * Static state shared by every service instance and by the static listeners; startStepSensor
     * assigns it and stopStepSensor clears the sensor manager.
     */
    private static Context mContext;
    private static AppPrefs mPrefs;
    private static Timer sTimer;
    private static TimerTask sTimerTask;
    private static Sensor mSensor;
    private static SensorManager mSensorManager;
    /**
     * True when steps come from accelerometer detection instead of the hardware step counter.
     */
    private static boolean useStepDetector;
    private static StepDetector mDetector;
    /**
     * Marks that the next sensor callback is the first since start, so that callback sets the
     * init-steps baseline.
     */
    private static boolean sJustStarted;

    /**
     * Recording and checking both use request code 0 but differ in action, so the system keeps
     * them as separate PendingIntents.
     */
    private static PendingIntent sRecordingPendingIntent;
    private static PendingIntent sCheckingPendingIntent;


    public static void startCounter(Context context) {
        Intent i = new Intent(context, StepCounterService.class);
        i.setAction(ACTION_START_COUNTER);
        context.startService(i);
    }

    public static void stopCounter(Context context) {
        Intent i = new Intent(context, StepCounterService.class);
        i.setAction(ACTION_STOP_COUNTER);
        context.startService(i);
    }

    public static void checkService(Context context) {
        Intent i = new Intent(context, StepCounterService.class);
        i.setAction(ACTION_CHECK_SERVICE);
        context.startService(i);
    }

    public StepCounterService() {
        super("StepCounterService");
    }

    /**
     * A null intent or an unknown action is ignored; start and check share one path, so a repeated
     * start while sensing is running registers no second listener.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_COUNTER.equals(action)) {
                checkService();
            } else if (ACTION_STOP_COUNTER.equals(action)) {
                stopStepSensor();
            } else if (ACTION_CHECK_SERVICE.equals(action)) {
                checkService();
            }
        }
    }

    /**
     * Restarts sensing when no recording alarm exists or this process has no sensor manager. The
     * manager is null whenever the statics were never set in this process or sensing was stopped.
     */
    private void checkService() {
        Intent intent = new Intent(getApplicationContext(), StepCounterReceiver.class);
        intent.setAction(ACTION_RECORD_STEPS);
        // An existing recording PendingIntent means the counter is already scheduled
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
        boolean isRunning = (pendingIntent != null);
        Log.d("StepCounter", "check service running:" + isRunning);
        if(isRunning == false || mSensorManager == null) {
            startStepSensor();
        }
    }

    private void startStepSensor() {
        sTimer = new Timer();
        // The task reads mPrefs, which is assigned further below before the timer is scheduled, so
        // its first run after ten seconds sees it set.
        sTimerTask = new TimerTask() {
            @Override
            public void run() {
                Event currentEvent = mPrefs.getCurrentEvent();

                if (currentEvent != null) {

                    // Steps since the last record, measured from the higher baseline: init 1000,
                    // last recorded 1040 and current 1100 give 60; while last recorded is below
                    // init, the count runs from init.
                    int currentProgressStepCount = mPrefs.getCurrentSteps() - Math.max(mPrefs.getLastRecordedProgressSteps(), mPrefs.getInitSteps());
                    ProgressStepCount psc = new ProgressStepCount(currentEvent.getId(), System.currentTimeMillis(), currentProgressStepCount);
                    psc.save();
                    // Moves the baseline to the current total so the next run counts only new
                    // steps.
                    mPrefs.setLastRecordedProgressSteps(mPrefs.getCurrentSteps());

                    // The record is saved either way; only the bus post depends on the app being
                    // in the foreground.
                    if (App.isInForeground()) {
                        EventBus.getDefault().post(psc);
                    }
                }
            }
        };

        Log.d("StepCounter", "start step sensor");
        mContext = getApplicationContext();
        mPrefs = AppPrefs.get(mContext);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // TYPE_STEP_COUNTER exists from KitKat on; where it is absent, steps are detected from
        // accelerometer samples instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if(mSensor == null) {
                useStepDetector = true;
            }
        }else {
            useStepDetector = true;
        }

        if(useStepDetector == true) {
            mDetector = new StepDetector();
            mDetector.addStepListener(mStepListener);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(mDetector, mSensor, SensorManager.SENSOR_DELAY_UI);
        }else {
            mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
        }

        scheduleRecord(mContext);
        // Raised after the listeners are registered; the next callback consumes it to set the
        // baseline.
        sJustStarted = true;
        scheduleCheck(mContext);

        // First run after ten seconds, then every ten seconds at a fixed rate.
        sTimer.scheduleAtFixedRate(sTimerTask, 10000, 10000);
    }

    private void stopStepSensor() {
        // A cancelled Timer cannot be reused, so a later start creates a fresh Timer and task.
        if (sTimer != null && sTimerTask != null) {
            sTimer.cancel();
            sTimer.purge();
        }

        Log.d("StepCounter", "stop step sensor");
        if (mSensorManager != null) {
            if(mListener != null) {
                mSensorManager.unregisterListener(mListener);
            }
            if(mDetector != null) {
                mSensorManager.unregisterListener(mDetector);
            }
            // Nulling the manager makes the next checkService call start sensing again.
            mSensorManager = null;
        }

        if(mContext != null) {
            cancelSchedule(mContext);
        }
    }

    /**
     * Rebuilds each PendingIntent with FLAG_UPDATE_CURRENT so cancel matches the registered alarm
     * even when the cached static is unset, as in a new process.
     */
    private static void cancelSchedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        sRecordingPendingIntent = initRecordingPendingIntent(context);
        alarmManager.cancel(sRecordingPendingIntent);

        sCheckingPendingIntent = initCheckingPendingIntent(context);
        alarmManager.cancel(sCheckingPendingIntent);
    }

    public static void scheduleRecord(Context context) {
        if (sRecordingPendingIntent == null) {
            sRecordingPendingIntent = initRecordingPendingIntent(context);
        }
        // Next full five-minute mark
        Calendar c = Calendar.getInstance();
        int minute = c.get(Calendar.MINUTE);
        // Minute 13 gives 15, and minute 58 gives 60, which the lenient Calendar rolls to :00 of
        // the next hour; minute 15 gives 20, so the mark is always later than now.
        c.set(Calendar.MINUTE, minute / 5 * 5 + 5);
        c.set(Calendar.SECOND, 0);
        Log.d("StepCounter", "scheduled at: " + c.toString());
        // RTC does not wake the device; the alarm is delivered at the next wake after the mark.
        AlarmUtils.setAlarm(context, AlarmManager.RTC, c.getTimeInMillis(), sRecordingPendingIntent);
    }

    public static void scheduleCheck(Context context) {
        if (sCheckingPendingIntent == null) {
            sCheckingPendingIntent = initCheckingPendingIntent(context);
        }
        Log.d("StepCounter", "scheduled checking");
        // Wakes the device sixty seconds from now on the elapsed-time clock, so wall-clock changes
        // do not shift it.
        AlarmUtils.setAlarm(context, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60l * 1000l, sCheckingPendingIntent);
    }

    private static PendingIntent initRecordingPendingIntent(Context context) {
        Intent intent = new Intent(context, StepCounterReceiver.class);
        intent.setAction(ACTION_RECORD_STEPS);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent initCheckingPendingIntent(Context context) {
        Intent intent = new Intent(context, StepCounterReceiver.class);
        intent.setAction(ACTION_CHECK_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Accelerometer path: each detected step adds one to the stored total, and the first step
     * after start sets the baseline to 0.
     */
    private static StepDetector.StepListener mStepListener = new StepDetector.StepListener() {
        @Override
        public void onStep() {
            if(sJustStarted == true) {
                mPrefs.setInitSteps(0);
                sJustStarted = false;
            }
            mPrefs.setCurrentSteps(mPrefs.getCurrentSteps() + 1);
            Log.d("StepDetector", "onStep: " + mPrefs.getCurrentSteps());
        }
    };

    /**
     * Hardware path: values[0] is the device's cumulative count since boot, so the first reading
     * after start becomes the baseline and later readings overwrite the total.
     */
    private static SensorEventListener mListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.d("MonitorService", "StepCounter: " + event.values[0]);
            if(sJustStarted == true) {
                mPrefs.setInitSteps((int)event.values[0]);
                sJustStarted = false;
            }
            mPrefs.setCurrentSteps((int)event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
