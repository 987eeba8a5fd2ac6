/*
 * Handles the alarms set around an event: notices one day and one hour ahead, the moment prompt,
 * the event end and a later data selfie run. On the end alarm it moves the current event into the
 * last event slot, clears the party start, stops step counting and clears progress counts. It then
 * schedules a second alarm to itself seven hours later and uploads the step total. That later
 * alarm starts DataSelfieService, which works only on the stored last event.
 */
package com.mivilia.hgr.background;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivilia.hgr.HeinekenMomentActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.EBEvent;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.ProgressStepCount;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.AlarmUtils;
import com.mivilia.hgr.util.NotificationUtils;
import com.mivilia.hgr.util.TimeUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class EventAlarmReceiver extends BroadcastReceiver implements Constants {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
        String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);
        Log.d(App.TAG, "EventAlarm received: " + eventId + " " + action);
        if (ACTION_EVENT_ALARM_1DAY.equals(action)) {
            NotificationUtils.notifyComingEvent(context, String.format(context.getString(R.string.event_is_1day_away), eventName));
        } else if (ACTION_EVENT_ALARM_1HOUR.equals(action)) {
            NotificationUtils.notifyComingEvent(context, String.format(context.getString(R.string.event_is_1hour_away), eventName));
        } else if (ACTION_HEINEKEN_MOMENT.equals(action)) {
            // nothing to do here
        } else if (ACTION_HM_PREPARE.equals(action)) {
            // open HeinekenMomentActivity or send notification
            if (App.isInForeground()) {
                // In the foreground the activity opens directly, otherwise a notification is
                // shown. Either way, subscribers on the default EventBus receive an HM_PREPARE
                // event.
                Intent hmIntent = new Intent(context, HeinekenMomentActivity.class);
                hmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(hmIntent);
            } else {
                NotificationUtils.notifyHeinekenMoment(context, eventId);
            }

            EventBus.getDefault().post(new EBEvent(eventId, EBEvent.Type.HM_PREPARE));
        } else if (ACTION_EVENT_END.equals(action)) {
            AppPrefs prefs = AppPrefs.get(context);
            Event event = prefs.getCurrentEvent();
            if (event != null) {
                // The last event must be set before the selfie alarm fires, because
                // DataSelfieService only runs for an id that matches it.
                prefs.setLastEvent(prefs.getCurrentEvent());
                prefs.setCurrentEvent(null);
            }
            prefs.setPartyStartedAt(0);

            StepCounterService.stopCounter(context);
            ProgressStepCount.deleteAll(ProgressStepCount.class);

            // delay to get data selfie
            Intent i = new Intent(context, EventAlarmReceiver.class);
            // The alarm targets this receiver, and its final branch starts the service with the
            // same event id.
            i.setAction(ACTION_GENERATE_DATASELFIE);
            i.putExtra(EXTRA_EVENT_ID, eventId);
            long time = System.currentTimeMillis() + 7 * HOUR;
            AlarmUtils.setAlarm(context, AlarmManager.RTC_WAKEUP, time, i);

            // The upload reads recorded and initial step counts, which this branch leaves
            // untouched.
            uploadStepCount(prefs, eventId);
        } else if (ACTION_GENERATE_DATASELFIE.equals(action)) {
            DataSelfieService.generate(context, eventId);
        }
    }

    /**
     * Sends one record whose count and total are both last recorded steps minus initial steps:
     * 1,200 initial and 6,200 recorded give 5,000. The upload time is stored only on success, and
     * failures are ignored.
     */
    private void uploadStepCount(final AppPrefs prefs, String eventId) {
        int recordSteps = prefs.getLastRecordSteps();
        int initSteps = prefs.getInitSteps();
        int count = recordSteps - initSteps;
        JsonObject o = new JsonObject();
        o.addProperty("count", count);
        o.addProperty("timestamp", TimeUtils.getTsFromDate(new Date()));
        o.addProperty("total", count);

        JsonArray array = new JsonArray();
        array.add(o);
        WebApi.uploadSteps(prefs.getUserId(), eventId, array, new WebApi.SuccessCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                prefs.setLastStepsUpload(System.currentTimeMillis());
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String code, String msg) {
            }
        });
    }
}
