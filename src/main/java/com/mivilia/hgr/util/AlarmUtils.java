/*
 * Schedules, checks and cancels broadcast alarms through AlarmManager. The Intent-based methods
 * all build their PendingIntent with request code 0, so two Intents equal by action, data, type,
 * class and categories (extras don't count) map to the same PendingIntent. As a result, an alarm
 * set from one Intent is found by checkAlarm and removed by cancelAlarm when given an equal
 * Intent.
 */
package com.mivilia.hgr.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Date;

public class AlarmUtils {

    /**
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and swaps in this intent's
     * extras, so repeated calls return the token AlarmManager already holds rather than a second
     * one.
     */
    public static PendingIntent getPendingIntent(Context context, Intent intent){
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setAlarm(Context context, int scheduleType, long triggerTime, Intent intent){
        Log.d("AlarmUtils", "type: " + scheduleType + " scheduled at: " + new Date(triggerTime));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 plain set() may be delivered later by the system to batch alarms, so
        // setExact is needed to keep triggerTime; before 19, set() already fires at the given
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(scheduleType, triggerTime, getPendingIntent(context, intent));
        } else {
            am.set(scheduleType, triggerTime, getPendingIntent(context, intent));
        }
    }

    /**
     * The caller supplies its own PendingIntent here, so its request code and flags decide which
     * existing alarm this replaces.
     */
    public static void setAlarm(Context context, int scheduleType, long triggerTime, PendingIntent pIntent) {
        Log.d("AlarmUtils", "type: " + scheduleType + " scheduled at: " + new Date(triggerTime));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(scheduleType, triggerTime, pIntent);
        } else {
            am.set(scheduleType, triggerTime, pIntent);
        }
    }

    /**
     * With FLAG_NO_CREATE the lookup returns null instead of creating a PendingIntent, so checking
     * never registers one as a side effect.
     */
    public static boolean checkAlarm(Context context, Intent intent){
        //PendingIntent fires an Intent, we defined the action when create the PendingIntent
        //If PendingIntent is active, then the already set Alarm is active.
        return (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * AlarmManager.cancel matches by PendingIntent, and getPendingIntent returns the same one for
     * an equal intent.
     */
    public static void cancelAlarm(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, intent));
    }

}
