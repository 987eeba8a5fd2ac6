/*
 * Shared constants: the length of one hour, custom intent action strings and intent extra keys.
 * Implementing classes or callers use these so that senders and receivers match on exactly the
 * same strings.
 */
package com.mivilia.hgr.app;

public interface Constants {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    long HOUR = 3600000;

    /**
     * Action strings carry the package prefix to keep them unique among broadcast and service
     * intents.
     */
    String ACTION_RECORD_STEPS = "com.mivilia.hgr.action.RECORD_STEPS";
    String ACTION_CHECK_SERVICE = "com.mivilia.hgr.action.CHECK_SERVICE";
    String ACTION_START_COUNTER = "com.mivilia.hgr.action.START_COUNTER";
    String ACTION_STOP_COUNTER = "com.mivilia.hgr.action.STOP_COUNTER";
    String ACTION_HEINEKEN_MOMENT = "com.mivilia.hgr.action.HEINEKEN_MOMENT";
    String ACTION_GENERATE_DATASELFIE = "com.mivilia.hgr.action.GENERATE_DATASELFIE";
    String ACTION_EVENT_ALARM_1HOUR = "com.mivilia.hgr.action.EVENT_ALARM_1HOUR";
    String ACTION_EVENT_ALARM_1DAY = "com.mivilia.hgr.action.EVENT_ALARM_1DAY";
    String ACTION_EVENT_END = "com.mivilia.hgr.action.EVENT_END";
    String ACTION_HM_PREPARE = "com.mivilia.hgr.action.HM_PREPARE";

    /**
     * Extra keys only need to match between the code that puts a value and the code that reads it.
     */
    String EXTRA_SELECTED = "extra_selected";
    String EXTRA_DATASELFIE = "extra_dataselfie";
    String EXTRA_EVENT_NAME = "extra_event_name";
    String EXTRA_EVENT_ID = "extra_event_id";
    String EXTRA_HOTSPOT = "extra_hotspot";
    String EXTRA_HOTSPOTS = "extra_hotspots";
    String EXTRA_TYPE = "extra_type";
    String EXTRA_FILE = "extra_file";
}
