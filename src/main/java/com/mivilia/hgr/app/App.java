/*
 * Application subclass that sets up the web server helper, font defaults, activity lifecycle
 * tracking and analytics when the process starts. It also holds process-wide static state that
 * other code reads through static getters without needing a Context: the application context, the
 * current locale, a cached event array and a foreground flag. The context and locale getters
 * depend on onCreate having run first.
 */
package com.mivilia.hgr.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.server.WebServer;
import com.orm.SugarApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends SugarApp {

    public static final String TAG = "HGR";

    private static Context sApplicationContext;
    private static Locale sLocale;

    private static Event[] sEvents;

    private static boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();

        WebServer.init(getApplicationContext());

        sApplicationContext = getApplicationContext();

        // Captured once at startup and replaced in onConfigurationChanged, so getSystemLanguage
        // and getLocale follow language changes without a restart.
        sLocale = Locale.getDefault();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Registering this handler is what keeps the foreground flag up to date.
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        FlurryAgent.init(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        sLocale = newConfig.locale;
    }

    public static String getSystemLanguage() {
        return sLocale.getLanguage();
    }

    /**
     * Maps the language code to a short locale code: "zh" gives "cn", "in" (Java's legacy code for
     * Indonesian) gives "bi", and every other language gives "en".
     */
    public static String getLocale() {
        return sLocale.getLanguage().equals("zh") ? "cn" : (sLocale.getLanguage().equals("in") ? "bi" : "en");
    }

    public static Context getContext() {
        return sApplicationContext;
    }

    public static void setEvents(Event[] events) {
        sEvents = events;
    }

    public static Event[] getEvents() {
        return sEvents;
    }

    /**
     * Keeps events whose window strictly contains the current time; with start 10:00 and end
     * 12:00, 11:00 is kept but exactly 10:00 or 12:00 is not. Returns an empty array when no
     * events have been set.
     */
    public static Event[] getActiveEvents() {
        if (sEvents == null) return new Event[0];
        Date now = new Date();
        ArrayList<Event> events = new ArrayList<>();
        for (Event e : getEvents()) {
            if (e.getStartTime().before(now) && e.getEndTime().after(now)) {
                events.add(e);
            }
        }
        return events.toArray(new Event[0]);
    }

    public static boolean isInForeground() {
        return foreground;
    }

    /**
     * Only resume and pause change the flag. When switching activities, the old activity pauses
     * before the new one resumes, so the flag is briefly false.
     */
    private class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            foreground = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            foreground = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
