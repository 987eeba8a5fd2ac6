/*
 * Locally stored summary of results for one event, persisted through Sugar ORM. The Event object
 * is not a column; it is kept as JSON in eventJson and rebuilt on read, while eventId is stored
 * separately for lookups.
 */
package com.mivilia.hgr.domain;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class DataSelfie extends SugarRecord<DataSelfie> {
    private String eventId;
    private Long rank;
    private Long mostActiveMoment;
    private Long totalSteps;
    private Long duration;

    private String eventJson;
    private @Ignore
    Event event;

    public DataSelfie() {

    }

    public DataSelfie(Event event) {
        this.eventId = event.getId();
        this.event = event;
        this.eventJson = new Gson().toJson(event);
    }

    public DataSelfie(Event event, Long totalSteps, Long mostActiveMoment, Long rank) {
        this.eventId = event.getId();
        this.event = event;
        this.eventJson = new Gson().toJson(event);
        this.totalSteps = totalSteps;
        this.mostActiveMoment = mostActiveMoment;
        this.rank = rank;
    }

    @Override
    public void save() {
        // Fills the JSON only when it is missing; an existing string is kept even if the event
        // differs.
        if (this.eventJson == null && this.event != null) {
            this.eventJson = new Gson().toJson(this.event);
        }
        super.save();
    }

    /**
     * Returns the in-memory event when present, otherwise an object newly parsed from the JSON on
     * each call, or null.
     */
    public Event getEvent() {
        return event != null ? event : (eventJson != null ? new Gson().fromJson(eventJson, Event.class) : null);
    }

    public void setMostActiveMoment(long time) {
        this.mostActiveMoment = time;
    }

    /**
     * Unboxes the stored Long, so it must be set or loaded first; duration and total steps follow
     * the same rule.
     */
    public long getMostActiveMoment() {
        return mostActiveMoment;
    }

    public void setTotalSteps(long totalSteps) { this.totalSteps = totalSteps; }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public Long getRank() {
        return this.rank;
    }

    public static DataSelfie findByEventId(String eventId) {
        // Sugar maps eventId to the event_id column; the first match is returned, or null when
        // there is none.
        List<DataSelfie> dss = DataSelfie.find(DataSelfie.class, "event_id = ?", eventId);
        return dss.size() > 0 ? dss.get(0) : null;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getTotalSteps() {
        return totalSteps;
    }
}
