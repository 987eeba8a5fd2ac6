/*
 * Shows either an invitation to join an active event or, once the stored current event is live,
 * "party mode". Party mode runs the step counter service, feeds accelerometer readings into a
 * noise halo, and counts down to the event's moment with an alarm 90 seconds before it. It also
 * sets an event-end alarm and uploads step totals at most every 15 minutes. onCreate reconciles
 * the stored current event with App.getEvents(), and updateStatus then enters or exits party mode
 * from that event's status. EventBus deliveries refresh the so-far chart, the active events, or
 * launch the moment activity. The static flags and counters are shared by every instance of the
 * fragment.
 */
package com.mivilia.hgr.fragment;

import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivilia.hgr.HeinekenMomentActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.background.EventAlarmReceiver;
import com.mivilia.hgr.background.StepCounterService;
import com.mivilia.hgr.domain.EBEvent;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.ProgressStepCount;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.AlarmUtils;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.TimeUtils;
import com.mivilia.hgr.widget.HaloNoiseView;
import com.mivilia.hgr.widget.HaloProgressView;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PartyModeFragment extends Fragment implements SensorEventListener{

    private HomeActivity.Listener mListener;

    private TextView mTvTips;
    private Button mBtnAction;
    private AppPrefs mPrefs;

    /**
     * Request code used both to launch the moment activity and to recognise its result in
     * onActivityResult.
     */
    private static final int REQUEST_HEINEKEN_MOMENT = 0;
    /**
     * Set once a moment activity has returned; from then on startHeinekenMoment launches nothing
     * more for this fragment instance.
     */
    private boolean stopFlashing = false;


    /**
     * Static, so it outlives a recreated fragment; onResume and onPause check it before
     * updateStatus has run again.
     */
    private static boolean inPartyMode;

    private Event mCurrentEvent;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    private HaloNoiseView mNoiseView;
    private HaloProgressView mProgressView;
    private RelativeLayout mContainer;
    private TextView mTvEnergy;
    private ImageView mProgressBg;
    private RelativeLayout.LayoutParams mParams;

    private Event[] mActiveEvents;

    /**
     * Whole hours since the party started, set in updateMyNightSoFar once more than an hour has
     * passed and passed to the progress view only when above 1.
     */
    private static int hour = 0;
    /**
     * Start of the two-hour chart window, moved forward in whole hours from the party start; only
     * read inside updateMyNightSoFar.
     */
    private static long lastHourStartTime;

    /**
     * Doubled, it is the row limit of the step-count queries (720); divided by five, it is the
     * progress view's total (72).
     */
    private static final long MAX_PROGRESS = 360;
    private static boolean moreThan2Hours = false;

    private TextView mTvTimeLeft;
    private Timer mTimer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customizeActionBar();



        mPrefs = AppPrefs.get(getActivity());
        // Either a fresh copy of the stored event or null, and the stored value in prefs is
        // changed to match.
        mCurrentEvent = updateCurrentEvent();


        // Without a current event no party can be under way, so a counter left running from
        // earlier is stopped.
        if (mCurrentEvent == null) {
            StepCounterService.stopCounter(getActivity());
        }



    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause unregistered the sensor and cancelled the countdown, so both are restored here;
        // before enterPartyMode has run in this instance the sensor fields are still null and
        // registration is skipped.
        if (inPartyMode) {
            if (mSensorManager != null && mAccelerometer != null) {
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            prepareHeinekenMoment(true);
        }
        // With a live current event this calls enterPartyMode again, which re-registers the sensor
        // and reschedules alarms, again without relaunching a moment under way. The stored start
        // time is kept.
        updateStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: the sensor and the once-a-minute countdown timer only run while the
        // fragment is resumed.
        if (inPartyMode) {
            if (mSensorManager != null && mAccelerometer != null) {
                mSensorManager.unregisterListener(this, mAccelerometer);
            }
            cancelHeinekenMomentTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_party_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContainer = (RelativeLayout)getView().findViewById(R.id.container);
        mTvEnergy = (TextView)mContainer.findViewById(R.id.your_energy);
        // One full-size params object shared by the noise view, background image and progress view
        // laid over the container.
        mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mNoiseView = new HaloNoiseView(getActivity());
        // Index 0 places the halo behind the container's other children.
        mContainer.addView(mNoiseView, 0, mParams);

        // The energy label stays for 9 seconds, then fades to transparent over 1 second.
        fadeOutYourEnergyText(mTvEnergy);
        mContainer.invalidate();

        mTvTips = (TextView) getView().findViewById(R.id.tv_tip);
        mBtnAction = (Button) getView().findViewById(R.id.btn_action);


        mTvTimeLeft = (TextView)getView().findViewById(R.id.time);

        mBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mActiveEvents is assigned further down in this method, before any click can
                // arrive. No active events asks the listener to show events; one asks for
                // confirmation; several open a chooser.
                if (mActiveEvents.length == 0) {

                    if (mListener != null)
                        mListener.showEvents();
                } else if (mActiveEvents.length == 1) {
                    final Event event = mActiveEvents[0];
                    String eventNameCity = event.getClub().getName() +" "+event.getClub().getCity();
                    DialogUtil.showConfirm(getActivity(), eventNameCity.toUpperCase(), new ConfirmDialogFragment.Listener() {
                        @Override
                        public void no() {

                        }

                        @Override
                        public void yes() {
                            DialogUtil.showAlert(getActivity(),R.string.dance_harder);
                            AppPrefs.get(getActivity()).setCurrentEvent(event);
                            // false means a moment already under way is launched at once instead
                            // of only hiding the countdown.
                            enterPartyMode(false);
                        }
                    });

                } else {
                    DialogUtil.showEventChooser(getActivity(), mActiveEvents, new EventChooseDialogFragment.OnSelectListener() {
                        @Override
                        public void onSelect(Event event) {
                            DialogUtil.showAlert(getActivity(),R.string.dance_harder);
                            AppPrefs.get(getActivity()).setCurrentEvent(event);
                            enterPartyMode(false);
                        }
                    });
                }
            }
        });

        // Must be set here because onResume's updateStatus reads its length right after this
        // method.
        mActiveEvents = App.getActiveEvents();

        FlurryAgent.logEvent("party mode");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the moment activity, whatever its resultCode, stops further launches.
        if (requestCode == REQUEST_HEINEKEN_MOMENT) {
            stopFlashing = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the onEvent methods only
        // receive posts while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The post may not arrive on the main thread, so the chart update is moved to the UI thread.
     */
    public void onEvent(ProgressStepCount psc) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMyNightSoFar();
            }
        });
    }
    

    /**
     * The posted array is ignored; the active events are re-read from App and the status is
     * re-evaluated.
     */
    public void onEvent(Event[] events) {
        mActiveEvents = App.getActiveEvents();
        updateStatus();
    }

    public void onEvent(EBEvent ebEvent) {
        Event curEvent = mPrefs.getCurrentEvent();
        // Only a moment-prepare post for the event the user has joined launches the moment
        // activity.
        if (curEvent != null &&
                curEvent.getId().equals(ebEvent.eventId)) {

            if (ebEvent.type.equals(EBEvent.Type.HM_PREPARE)) {
                startHeinekenMoment();
            }
        }
    }

    private void customizeActionBar() {
        HomeActivity activity = (HomeActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_logo);
        }
    }

    /**
     * Saves the finished event as the last event, clears the stored current event and start time,
     * and stops counting and sensing. It then restores the join button and calls updateStatus,
     * which with mCurrentEvent now null only updates the tip and button text.
     */
    private void exitPartyMode() {
        inPartyMode = false;
        // update last event
        mPrefs.setLastEvent(mCurrentEvent);

        mCurrentEvent = null;
        mPrefs.setCurrentEvent(null);
        mPrefs.setPartyStartedAt(0);
        // The next party counts its hours afresh.
        hour = 0;
        // stop step counter
        StepCounterService.stopCounter(getActivity());
        // Removes stored step rows of every event, not only the one just left.
        ProgressStepCount.deleteAll(ProgressStepCount.class);

        if (mSensorManager != null) {
            // Unregisters this listener from all sensors, not just the accelerometer.
            mSensorManager.unregisterListener(this);
        }
        // onPause no longer stops the countdown once party mode is left.
        cancelHeinekenMomentTimer();


        getView().findViewById(R.id.tab_bar).setVisibility(View.GONE);
        getView().findViewById(R.id.count_down_block).setVisibility(View.GONE);
        mBtnAction.setVisibility(View.VISIBLE);

        updateStatus();
    }

    /**
     * isResumed is passed on to prepareHeinekenMoment: true when party mode is entered again on
     * resuming, false when the user joins.
     */
    private void enterPartyMode(boolean isResumed) {
        // Sets the static flag first, so the sensor callback and the tab listener act on it.
        inPartyMode = true;
        mCurrentEvent = mPrefs.getCurrentEvent();
        // The start time is written only when unset, so re-entering on resume keeps the original
        // start and the chart's hour arithmetic stays correct.
        if (mPrefs.getPartyStartedAt() == 0) {
            mPrefs.setPartyStartedAt(System.currentTimeMillis());
        }
        // start step counter
        StepCounterService.startCounter(getActivity());

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        // A hidden tab bar means party mode is first being shown in this view; the halo is then
        // replaced with a fresh instance at index 0. On re-entry it is left alone.
        View v = getView().findViewById(R.id.tab_bar);
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
            mBtnAction.setVisibility(View.GONE);
            if (mNoiseView != null) {
                mContainer.removeView(mNoiseView);
                mNoiseView = new HaloNoiseView(getActivity());
                mContainer.addView(mNoiseView, 0, mParams);
            }
        }

        prepareHeinekenMoment(isResumed);
        // Relies on mCurrentEvent having just been read from prefs and being non-null, since its
        // id and end time are used.
        setEventEndAlarm();
        uploadStepCount();


        // A new listener is set on both tabs at each entry, replacing the previous one.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tab_right_now:
                        getView().findViewById(R.id.tab_right_now).setBackgroundResource(R.color.tab_green);
                        getView().findViewById(R.id.tab_so_far).setBackgroundResource(R.color.tab_grey);
                        setupRightNow();
                        // The right-now tab needs accelerometer data again, the so-far tab does
                        // not, so the sensor follows the selected tab while in party mode.
                        if (inPartyMode)
                            mSensorManager.registerListener(PartyModeFragment.this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                        FlurryAgent.logEvent("enger meter");
                        break;
                    case R.id.tab_so_far:
                        getView().findViewById(R.id.tab_so_far).setBackgroundResource(R.color.tab_green);
                        getView().findViewById(R.id.tab_right_now).setBackgroundResource(R.color.tab_grey);
                        if (inPartyMode)
                            mSensorManager.unregisterListener(PartyModeFragment.this, mAccelerometer);
                        setupSoFar();
                        FlurryAgent.logEvent("MNSF");
                        break;
                }
            }
        };

        getView().findViewById(R.id.tab_right_now).setOnClickListener(onClickListener);
        getView().findViewById(R.id.tab_so_far).setOnClickListener(onClickListener);



    }

    /**
     * The progress view is removed rather than just hidden, because setupSoFar builds a new one
     * each time.
     */
    private void setupRightNow() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
            if (mProgressBg != null) {
                mProgressBg.setVisibility(View.GONE);
            }

            mContainer.removeView(mProgressView);

        }
        if (mNoiseView == null) {
            mNoiseView = new HaloNoiseView(getActivity());
            mContainer.addView(mNoiseView, 0, mParams);
        } else {
            mNoiseView.setVisibility(View.VISIBLE);
        }
        mTvEnergy.setVisibility(View.VISIBLE);
        fadeOutYourEnergyText(mTvEnergy);
    }

    /**
     * Hides the halo, shows the background image (creating it when absent), adds a new progress
     * view sized to 72 units, then fills it straight away.
     */
    private void setupSoFar() {
        if (mNoiseView != null) {
            mNoiseView.setVisibility(View.GONE);
            mTvEnergy.setVisibility(View.GONE);
        }
        if (mProgressBg == null) {
            mProgressBg = new ImageView(getActivity());
            mProgressBg.setImageResource(R.drawable.mnsf_bg);
            mProgressBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mContainer.addView(mProgressBg, mParams);
        } else {
            mProgressBg.setVisibility(View.VISIBLE);
        }

        mProgressView = new HaloProgressView(getActivity());
        // 360 / 5 = 72.
        mProgressView.setTotalProgress(MAX_PROGRESS / 5);
        mContainer.addView(mProgressView, mParams);

        updateMyNightSoFar();
    }

    private void fadeOutYourEnergyText(TextView view) {
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        animFadeOut.setDuration(1000);
        animFadeOut.setStartDelay(9000);
        animFadeOut.start();
    }


    private void startHeinekenMoment() {
        if (!stopFlashing)
            startActivityForResult(new Intent(getActivity(), HeinekenMomentActivity.class), REQUEST_HEINEKEN_MOMENT);
    }

    /**
     * Reads this event's step rows, sums them in groups of five and hands the sums to the progress
     * view. It dereferences mCurrentEvent, so it expects a current event to be set.
     */
    private void updateMyNightSoFar() {

        String eventId = mCurrentEvent.getId();
        long startTime = mPrefs.getPartyStartedAt();

        // Within two hours of the start the whole history is charted; after that only rows since
        // lastHourStartTime.
        moreThan2Hours = System.currentTimeMillis() - startTime > 2 * Constants.HOUR;

        List<ProgressStepCount> stepCounts;
        if(!moreThan2Hours){

            // Newest 720 rows of the event, sorted newest first.
            stepCounts = ProgressStepCount.find(ProgressStepCount.class,
                    "event=?",
                    new String[] { eventId }, null, "time desc", String.valueOf(MAX_PROGRESS * 2));
        }else{
            lastHourStartTime = startTime;

            // move lastHourStartTime forward in whole hours until it lies within the last two hours
            while(System.currentTimeMillis() - lastHourStartTime > 2 * Constants.HOUR){
                lastHourStartTime = lastHourStartTime + Constants.HOUR;
            }

            stepCounts = ProgressStepCount.find(ProgressStepCount.class,
                    "event=? and time >= ?",
                    new String[] { String.valueOf(eventId), String.valueOf(lastHourStartTime) }, null, "time desc", String.valueOf(MAX_PROGRESS * 2));
        }
        if (stepCounts != null && stepCounts.size() > 0) {
            int size = stepCounts.size();
            Log.d("Party", "fetched " + size);
            // Ceiling of size / 5: 12 rows give 3 groups.
            int[] data = size % 5 == 0 ? new int[size / 5] : new int[size / 5 + 1];
            for (int i = 0; i < data.length; i ++) {

                // Indexing from the end of the newest-first list makes data[0] the oldest group.
                // With 12 rows: data[0] sums indices 11..7, data[1] 6..2, and data[2] only 1 and
                // 0.
                int count = stepCounts.get(size - i * 5 - 1).count;
                if (size - i * 5 - 2 >= 0) {
                    count += stepCounts.get(size - i * 5 - 2).count;
                }
                if (size - i * 5 - 3 >= 0) {
                    count += stepCounts.get(size - i * 5 - 3).count;
                }
                if (size - i * 5 - 4 >= 0) {
                    count += stepCounts.get(size - i * 5 - 4).count;
                }
                if (size - i * 5 - 5 >= 0) {
                    count += stepCounts.get(size - i * 5 - 5).count;
                }
                data[i] = count;
            }

            // After the first hour the background image is removed and nulled, so setupSoFar will
            // build a new one next time.
            if(System.currentTimeMillis() - mPrefs.getPartyStartedAt() > Constants.HOUR)
            {
                if(mProgressBg != null)
                {
                    mContainer.removeView(mProgressBg);
                    mProgressBg = null;
                }
                // Whole elapsed hours, rounded down: 2h30m gives 2.
                hour = (int)((System.currentTimeMillis() - mPrefs.getPartyStartedAt())/Constants.HOUR);
            }

            if (mProgressView != null) {
                if(hour > 1)
                    mProgressView.setHour(hour);
                mProgressView.setData(data);
            }
        }
    }

    private void updateStatus() {
        if (mCurrentEvent != null) {
            // Only a live event keeps or starts party mode; any other status ends it.
            if (mCurrentEvent.getStatus().equals(Event.Status.LIVE_NOW)) {

                enterPartyMode(true);
                return;
            }else {
                exitPartyMode();

            }
        } else{
            // With no current event, the tip and button text depend on whether any event can be
            // joined.
            if (mActiveEvents.length == 0) {
                mTvTips.setText(R.string.event_not_started);
                mBtnAction.setText(R.string.attend_an_event);
            } else {
                mTvTips.setText(null);
                mBtnAction.setText(R.string.put_me_in_party_mode);
            }


        }


    }

    /**
     * A moment under way is launched on joining but only hides the countdown on resume. A moment
     * already past hides the countdown and cancels its alarm. A future one shows the countdown,
     * starts its timer and sets an alarm 90 seconds ahead of it.
     */
    private void prepareHeinekenMoment(boolean isResumed) {
        if (mCurrentEvent == null)
            return;

        if (mCurrentEvent.inHeinekenMoment()) {
            if (!isResumed) {
                startHeinekenMoment();
            } else {
                getView().findViewById(R.id.count_down_block).setVisibility(View.GONE);
            }
            return;
        }

        final Date hmTime = mCurrentEvent.getHeinekenMomentTime();

        // The same intent is built for setting and for cancelling the alarm.
        Intent intent = new Intent(getActivity(), EventAlarmReceiver.class);
        intent.setAction(Constants.ACTION_HM_PREPARE);
        intent.putExtra(Constants.EXTRA_EVENT_ID, mCurrentEvent.getId());
        if (new Date().after(hmTime)) {
            getView().findViewById(R.id.count_down_block).setVisibility(View.GONE);
            AlarmUtils.cancelAlarm(getActivity(), intent);
        } else {
            getView().findViewById(R.id.count_down_block).setVisibility(View.VISIBLE);
            setHeinekenMomentTimer(hmTime);
            // 90 * 1000 ms puts the wake-up 90 seconds before the moment time.
            AlarmUtils.setAlarm(getActivity(), AlarmManager.RTC_WAKEUP, hmTime.getTime() - 90 * 1000, intent);
        }

    }

    /**
     * Shows the time left now, replaces any earlier timer, and ticks once a minute. The first
     * delay is the leftover part of a minute: with 5m20s left it waits 20 seconds, so later
     * updates land on whole minutes before the moment.
     */
    private void setHeinekenMomentTimer(final Date hmTime) {
        String timeLeft = TimeUtils.getTimeLeft(hmTime);
        mTvTimeLeft.setText(timeLeft);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = new Timer();
        long delay = (hmTime.getTime() - System.currentTimeMillis()) % (1000 * 60);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // The timer runs on its own thread; isAdded skips ticks once the fragment has left
                // its activity, and the text is set on the UI thread.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(App.TAG, "update time left");
                            mTvTimeLeft.setText(TimeUtils.getTimeLeft(hmTime));
                        }
                    });
                }
            }
        }, delay, 1000 * 60);
    }

    /**
     * Cancels without clearing mTimer; setHeinekenMomentTimer cancels it again harmlessly and
     * replaces it.
     */
    private void cancelHeinekenMomentTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    /**
     * Wakes the device at the event's end time with an event-end intent carrying the event id.
     */
    private void setEventEndAlarm() {
        Intent intent = new Intent(getActivity(), EventAlarmReceiver.class);
        intent.setAction(Constants.ACTION_EVENT_END);
        intent.putExtra(Constants.EXTRA_EVENT_ID, mCurrentEvent.getId());
        AlarmUtils.setAlarm(getActivity(), AlarmManager.RTC_WAKEUP, mCurrentEvent.getEndTime().getTime(), intent);
    }

    /**
     * Looks up the stored event's id in App's event list. A match overwrites prefs with that fresh
     * copy; no match, or no list, clears the stored event and returns null.
     */
    private Event updateCurrentEvent() {
        Event[] mEvents = App.getEvents();

        Event e = mPrefs.getCurrentEvent();
        if (e != null && mEvents != null) {
            for (Event event : mEvents) {
                if (event.getId().equals(e.getId())) {
                    mPrefs.setCurrentEvent(event);
                    return event;
                }
            }
        }

        if (e != null) {
            mPrefs.setCurrentEvent(null);
        }
        return null;
    }

    /**
     * Sends one record at most every 15 minutes. Its count and total are both the latest recorded
     * steps minus the initial steps, stamped with the current time. The upload time is stored only
     * on success, so a failed upload is tried again on the next entry.
     */
    private void uploadStepCount() {
        long lastUpload = mPrefs.getLastStepsUpload();
        if (System.currentTimeMillis() - lastUpload > 15 * 60 * 1000) {
            int count = mPrefs.getLastRecordSteps() - mPrefs.getInitSteps();
            JsonObject runRecord = new JsonObject();
            runRecord.addProperty("count", count);
            runRecord.addProperty("timestamp", TimeUtils.getTsFromDate(new Date()));
            runRecord.addProperty("total", count);

            JsonArray runRecords = new JsonArray();
            runRecords.add(runRecord);
            WebApi.uploadSteps(mPrefs.getUserId(), mCurrentEvent.getId(), runRecords,
                    new WebApi.SuccessCallback<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject result) {
                            mPrefs.setLastStepsUpload(System.currentTimeMillis());
                        }
                    }, new WebApi.ErrorCallback() {
                        @Override
                        public void onFail(String code, String error) {
                            // do nothing
                        }
                    });
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The halo receives readings only while in party mode and while it exists.
        if (mNoiseView != null && inPartyMode) {
            mNoiseView.feed(sensorEvent.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }



    /**
     * The listener is only used when the user taps the button while no event is active.
     */
    public void setListener(HomeActivity.Listener listener) {
        mListener = listener;
    }
}
