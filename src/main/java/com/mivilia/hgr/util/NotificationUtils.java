/*
 * Posts three kinds of auto-cancelling notification, each titled with the app name and showing a
 * system reminder icon, that open an activity when tapped. All three use 80 as both the
 * notification id and the PendingIntent request code, so each new post replaces whichever
 * notification is showing. The data-selfie and coming-event notifications target the same activity
 * with the same action, so they also share one PendingIntent, whose extras are set by whichever
 * was posted last.
 */
package com.mivilia.hgr.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mivilia.hgr.HeinekenMomentActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.Constants;

public class NotificationUtils {
    /**
     * Tapping this notification opens HeinekenMomentActivity and passes eventId as the
     * Constants.EXTRA_EVENT_ID extra.
     */
    public static void notifyHeinekenMoment(Context context, String eventId){

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(android.R.drawable.ic_popup_reminder);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(R.string.heineken_moment));
        mBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, HeinekenMomentActivity.class);
        // If the activity is already in the task, CLEAR_TOP removes the activities above it, and
        // SINGLE_TOP delivers this intent to the existing instance through onNewIntent instead of
        // creating a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(Constants.EXTRA_EVENT_ID, eventId);

        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and an equal
        // intent, and replaces its extras, so the tap always carries the latest eventId.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        80,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because id 80 is shared by all three methods, this post replaces any notification from
        // the other two.
        mNotificationManager.notify(80, mBuilder.build());
    }

    public static void notifyDataSelfie(Context context, String eventId){

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(android.R.drawable.ic_popup_reminder);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(R.string.data_selfie));
        mBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(Constants.EXTRA_EVENT_ID, eventId);

        // This intent equals the one in notifyComingEvent (same action and class, and extras are
        // ignored in the match), so both share this PendingIntent. For example, after
        // notifyDataSelfie("7") and then notifyComingEvent, the extras are replaced by none, and
        // the held intent no longer carries an event id.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        80,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(80, mBuilder.build());
    }

    public static void notifyComingEvent(Context context, String message){

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(android.R.drawable.ic_popup_reminder);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, HomeActivity.class);
        // No event id extra is added here, so HomeActivity receives none when this notification is
        // tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        80,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(80, mBuilder.build());
    }
}
