/*
 * Single shared wrapper over one private SharedPreferences file that stores session values, the
 * user, step counters, the user's events and several timestamps. Objects (User, Event and event
 * lists) are stored as Gson JSON strings and rebuilt on every read. A returned object is therefore
 * a separate copy, and changing it stores nothing until the matching setter is called. Every
 * setter calls commit(), which writes synchronously on the calling thread. clear() removes every
 * key, after which each getter falls back to its default.
 */
package com.mivilia.hgr.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.User;

import java.util.ArrayList;
import java.util.Arrays;

public class AppPrefs {

    /**
     * Every key below lives in this one file, so clear() wipes all of them together.
     */
    private static final String SHARED_PREFS_NAME = "hgr_prefs";

    private static final String K_AUTH_TOKEN = "auth_token";
    private static final String K_SELECTED_COUNTRY = "selected_country";
    private static final String K_USER_ID = "user_id";
    private static final String K_USER = "user";
    private static final String K_MY_LOCATION = "my_location";
    private static final String K_FIRST_LAUNCH = "first_launch";
    private static final String K_LAST_RECORDED_STEPS = "last_recorded_steps";
    private static final String K_CURRENT_STEPS = "current_steps";
    private static final String K_INIT_STEPS = "init_steps";
    private static final String K_MY_EVENTS = "my_events";
    private static final String K_CURRENT_EVENT = "current_event";
    private static final String K_LAST_EVENT = "last_event";
    private static final String K_LAST_RECORDED_PROGRESS_STEPS = "last_recorded_progress_steps";
    private static final String K_DISPLAY_NAME = "display_name";
    private static final String K_LAST_EVENTS_UPDATE = "last_events_update";
    private static final String K_LAST_LOCATION_UPDATE = "last_location_update";
    private static final String K_PARTY_STARTED_AT = "party_started_at";
    private static final String K_LAST_STEPS_UPLOAD = "last_steps_upload";
    private static final String K_PATH_TOKEN = "path_token";

    /**
     * Created lazily; only the first Context passed to get() is used to open the preferences file.
     */
    private static AppPrefs sInstance;

    private SharedPreferences mPrefs;

    private AppPrefs(Context context) {
        mPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Checks for null, then locks and checks again, so that concurrent first calls create only one
     * instance. Later calls ignore their context argument.
     */
    public static AppPrefs get(Context context) {
        if (sInstance == null) {
            synchronized (AppPrefs.class) {
                if (sInstance == null) sInstance = new AppPrefs(context);
            }
        }
        return sInstance;
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install, or a state just after clear(), counts as a first
        // launch.
        return mPrefs.getBoolean(K_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        mPrefs.edit().putBoolean(K_FIRST_LAUNCH, firstLaunch).commit();
    }

    public String getAuthToken() {
        return mPrefs.getString(K_AUTH_TOKEN, null);
    }

    public void setAuthToken(String authToken) {
        mPrefs.edit().putString(K_AUTH_TOKEN, authToken).commit();
    }

    public String getSelectedCountry() {
        return mPrefs.getString(K_SELECTED_COUNTRY, null);
    }

    public void setSelectedCountry(String selectedCountry) {
        mPrefs.edit().putString(K_SELECTED_COUNTRY, selectedCountry).commit();
    }

    public String getUserId() {
        return mPrefs.getString(K_USER_ID, null);
    }

    public void setUserId(String userId) {
        mPrefs.edit().putString(K_USER_ID, userId).commit();
    }

    public User getUser() {
        String userString = mPrefs.getString(K_USER, null);
        // Returns null when no user has been stored or the preferences were cleared.
        return userString != null ? new Gson().fromJson(userString, User.class) : null;
    }

    public void setUser(User user) {
        mPrefs.edit().putString(K_USER, new Gson().toJson(user)).commit();
    }

    public ArrayList<Event> getMyEvents() {
        String eventsString = mPrefs.getString(K_MY_EVENTS, null);
        // A missing key gives an empty list. Stored JSON is parsed to Event[] and copied into a
        // new ArrayList, because Arrays.asList alone would be fixed-size and addEvent could not
        // append to it.
        return eventsString != null ? new ArrayList<>(Arrays.asList(new Gson().fromJson(eventsString, Event[].class))) : new ArrayList<Event>();
    }

    public void setMyEvents(ArrayList<Event> myEvents) {
        mPrefs.edit().putString(K_MY_EVENTS, new Gson().toJson(myEvents)).commit();
    }

    /**
     * Read, append, write back. No duplicate check is made, so adding the same event twice stores
     * it twice.
     */
    public void addEvent(Event event) {
        ArrayList<Event> events = getMyEvents();
        events.add(event);
        setMyEvents(events);
    }

    /**
     * Matches by id rather than by object identity, because each read deserializes new Event
     * objects. Only the first match is removed. Breaking right after the removal avoids continuing
     * to iterate over a list that was just modified. If nothing matches, nothing is written.
     */
    public void removeEvent(Event event) {
        ArrayList<Event> events = getMyEvents();
        for (Event e : events) {
            if (e.getId().equals(event.getId())) {
                events.remove(e);
                setMyEvents(events);
                break;
            }
        }
    }

    public String getMyLocation() {
        // Unlike the other string getters, this one defaults to an empty string rather than null.
        return mPrefs.getString(K_MY_LOCATION, "");
    }

    public void setMyLocation(String location) {
        mPrefs.edit().putString(K_MY_LOCATION, location).commit();
    }

    /**
     * Step counters are plain ints that default to 0 when never set.
     */
    public void setLastRecordSteps(int number) {
        mPrefs.edit().putInt(K_LAST_RECORDED_STEPS, number).commit();
    }

    public int getLastRecordSteps() {
        return mPrefs.getInt(K_LAST_RECORDED_STEPS, 0);
    }

    public void setCurrentSteps(int number) {
        mPrefs.edit().putInt(K_CURRENT_STEPS, number).commit();
    }

    public int getCurrentSteps() {
        return mPrefs.getInt(K_CURRENT_STEPS, 0);
    }

    public void setInitSteps(int number) {
        mPrefs.edit().putInt(K_INIT_STEPS, number).commit();
    }

    public int getInitSteps() {
        return mPrefs.getInt(K_INIT_STEPS, 0);
    }

    /**
     * A null event stores a null string, which SharedPreferences treats as removing the key, so
     * getCurrentEvent then returns null.
     */
    public void setCurrentEvent(Event event) {
        String eventString = null;
        if (event != null) eventString = new Gson().toJson(event);
        mPrefs.edit().putString(K_CURRENT_EVENT, eventString).commit();
    }

    public Event getCurrentEvent() {
        String eventString = mPrefs.getString(K_CURRENT_EVENT, null);
        return eventString != null ? new Gson().fromJson(eventString, Event.class) : null;
    }

    /**
     * Same JSON handling as the current event, under its own key.
     */
    public void setLastEvent(Event event) {
        String eventString = null;
        if (event != null) eventString = new Gson().toJson(event);
        mPrefs.edit().putString(K_LAST_EVENT, eventString).commit();
    }

    public Event getLastEvent() {
        String eventString = mPrefs.getString(K_LAST_EVENT, null);
        return eventString != null ? new Gson().fromJson(eventString, Event.class) : null;
    }

    public void setLastRecordedProgressSteps(int number) {
        mPrefs.edit().putInt(K_LAST_RECORDED_PROGRESS_STEPS, number).commit();
    }

    public int getLastRecordedProgressSteps() {
        return mPrefs.getInt(K_LAST_RECORDED_PROGRESS_STEPS, 0);
    }

    public String getDisplayName() {
        return mPrefs.getString(K_DISPLAY_NAME, null);
    }

    public void setDisplayName(String name) {
        mPrefs.edit().putString(K_DISPLAY_NAME, name).commit();
    }

    /**
     * Timestamp getters default to 0, so callers can treat 0 as "never happened".
     */
    public long getLastEventsUpdate() {
        return mPrefs.getLong(K_LAST_EVENTS_UPDATE, 0);
    }

    public void setLastEventsUpdate(long time) {
        mPrefs.edit().putLong(K_LAST_EVENTS_UPDATE, time).commit();
    }

    public long getLastLocationUpdate() {
        return mPrefs.getLong(K_LAST_LOCATION_UPDATE, 0);
    }

    public void setLastLocationUpdate(long time) {
        mPrefs.edit().putLong(K_LAST_LOCATION_UPDATE, time).commit();
    }

    public long getPartyStartedAt() {
        return mPrefs.getLong(K_PARTY_STARTED_AT, 0);
    }

    public void setPartyStartedAt(long time) {
        mPrefs.edit().putLong(K_PARTY_STARTED_AT, time).commit();
    }

    public long getLastStepsUpload() {
        return mPrefs.getLong(K_LAST_STEPS_UPLOAD, 0);
    }

    public void setLastStepsUpload(long time) {
        mPrefs.edit().putLong(K_LAST_STEPS_UPLOAD, time).commit();
    }

    public String getPathToken() {
        return mPrefs.getString(K_PATH_TOKEN, null);
    }

    public void setPathToken(String token) {
        mPrefs.edit().putString(K_PATH_TOKEN, token).commit();
    }

    /**
     * Removes every stored key, including the auth token and the user, and writes synchronously.
     */
    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
