/*
 * Handles two alarms for step counting. One reschedules its own check and checks the counter
 * service. The other, while an event is current, stores a StepCount row for the steps taken since
 * the previous record.
 */
package com.mivilia.hgr.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.StepCount;

public class StepCounterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constants.ACTION_CHECK_SERVICE.equals(action)) {
            StepCounterService.scheduleCheck(context);
            StepCounterService.checkService(context);
        } else if (Constants.ACTION_RECORD_STEPS.equals(action)) {
            recordSteps(context);
        }
    }

    private void recordSteps(Context context) {
        AppPrefs prefs = AppPrefs.get(context);
        if (prefs.getCurrentEvent() != null) {
            // The next record alarm is scheduled only inside this branch, so with no current event
            // none is scheduled here.
            StepCounterService.scheduleRecord(context);

            // calculate steps
            int steps = prefs.getCurrentSteps() - Math.max(prefs.getLastRecordSteps(), prefs.getInitSteps());
            StepCount sc = new StepCount(prefs.getCurrentEvent().getId(), System.currentTimeMillis(), steps);
            sc.save();

            prefs.setLastRecordSteps(prefs.getCurrentSteps());
        }
    }
}
