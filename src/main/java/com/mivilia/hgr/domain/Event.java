/*
 * Gson model of a scheduled event whose times arrive as timestamp strings and are converted to
 * Date on each getter call. getStatus places the current moment against start and end. That status
 * picks the brief text and drives compareTo, which sorts live events first. Setters exist only for
 * the name and the three times.
 */
package com.mivilia.hgr.domain;

import com.google.gson.annotations.SerializedName;
import com.mivilia.hgr.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class Event implements Comparable {


    public enum Status {
        TOO_EARLY,
        COUNTING,
        LIVE_NOW,
        FINISHED
    }

    /**
     * Times are kept as raw strings; each getter parses them through TimeUtils and returns null
     * when unset.
     */
    private String searchtags;
    private String name;
    private String startTime;
    private String endTime;
    private String heinekenMomentTime;
    private String synopsis;
    private String ticketAgency;
    private String ticketAgencyWeb;
    private String ticketAgencyPhone;
    private String ticketPicture;
    private Club club;
    @SerializedName("dJs")
    private DJ[] djs;
    private String id;

    public String getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime == null ? null : TimeUtils.getDateFromTs(startTime);
    }

    public Date getEndTime() {
        return endTime == null ? null : TimeUtils.getDateFromTs(endTime);
    }

    public Date getHeinekenMomentTime() {
        return heinekenMomentTime == null ? null : TimeUtils.getDateFromTs(heinekenMomentTime);
    }


    public String getSynopsis() {
        return synopsis;
    }

    public String getTicketAgency() {
        return ticketAgency;
    }

    public String getTicketAgencyWeb() {
        return ticketAgencyWeb;
    }

    public String getTicketAgencyPhone() {
        return ticketAgencyPhone;
    }

    public String getTicketPicture() {
        return ticketPicture;
    }

    public Club getClub() {
        return club;
    }

    public DJ[] getDJs() {
        return djs;
    }

    public String getSearchtags() {
        return searchtags;
    }

    public String getId() {
        return id;
    }

    /**
     * A missing start or end counts as too early, which also keeps null out of getStatus(Date,
     * Date).
     */
    public Status getStatus() {
        if (startTime == null || endTime == null)
            return Status.TOO_EARLY;
        return getStatus(getStartTime(), getEndTime());
    }

    /**
     * Four days before start gives TOO_EARLY, two days before gives COUNTING, exactly three days
     * before is still TOO_EARLY, and the moment of start through just before end is LIVE_NOW, then
     * FINISHED.
     */
    public static Status getStatus(Date start, Date end) {
        // Counting starts three days before the event start.
        Calendar today = Calendar.getInstance();
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(start);
        if (today.before(startTime)) {
            startTime.add(Calendar.DATE, -3);
            return today.after(startTime) ? Status.COUNTING : Status.TOO_EARLY;
        }

        Calendar stopTime = Calendar.getInstance();
        stopTime.setTime(end);
        return today.before(stopTime) ? Status.LIVE_NOW : Status.FINISHED;
    }

    /**
     * True within a 90-second window on either side, open at both ends: for a moment T, T minus 89
     * seconds is inside and T minus 90 is not. The moment time must be set, since it is
     * dereferenced.
     */
    public boolean inHeinekenMoment() {
        long hmTime = getHeinekenMomentTime().getTime();
        long now = System.currentTimeMillis();
        return now > hmTime - 90 * 1000 && now < hmTime + 90 * 1000;
    }

    /**
     * Live events get the ongoing form of the start time, every other status the full date form.
     */
    public String getBrief() {
        String info = "";
        if (getStatus().equals(Status.LIVE_NOW))
            info += TimeUtils.convertDateToOngoingString(getStartTime());
        else
            info += TimeUtils.convertDateToFullString(getStartTime());
        return info;
    }

    public String getShortBrief() {
        String info = "";
        info += TimeUtils.convertDateToShortString(getStartTime());
        return info;
    }

    /**
     * Agency A, phone P and no web give A, two line breaks, P and one line break; a null agency
     * leaves the two leading line breaks.
     */
    public String getTicketingInfo() {
        String info = (ticketAgency != null ? ticketAgency : "") + "\n\n";
        if (ticketAgencyPhone != null)
            info += (ticketAgencyPhone + "\n");
        if (ticketAgencyWeb != null)
            info += ticketAgencyWeb;
        return info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(String ts) {
        this.startTime = ts;
    }

    public void setHeinekenMomentTime(String ts) {
        this.heinekenMomentTime = ts;
    }

    public void setEndTime(String ts) {
        this.endTime = ts;
    }

    /**
     * Live events sort first; live events among themselves, and the others, sort by start time,
     * earliest first, with equal starts returning 0.
     */
    @Override
    public int compareTo(Object another) {
        int result = -1;
        Event otherEvent = (Event) another;
        if (!getStatus().equals(Status.LIVE_NOW)) {
            if (otherEvent.getStatus().equals(Status.LIVE_NOW)) {
                result = 1;
            }
            else if (!this.getStartTime().before(otherEvent.getStartTime())) {
                // Reached when this starts at or after the other: equal starts give 0 and later
                // ones 1, while an earlier start keeps the initial -1.
                result = (this.getStartTime().getTime() == otherEvent.getStartTime().getTime()) ? 0 : 1;
            }
        } else if (otherEvent.getStatus().equals(Status.LIVE_NOW)) {
            result = Long.compare(this.getStartTime().getTime(), otherEvent.getStartTime().getTime());
        }
        return result;
    }
}
