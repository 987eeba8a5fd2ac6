/*
 * Sugar ORM record for one marker on an event, typed by kind and ordered by its position.
 */
package com.mivilia.hgr.domain;

import com.orm.SugarRecord;

import java.util.List;

public class HotSpot extends SugarRecord<HotSpot> implements Comparable {

    public enum Type {
        USER_PHOTO,
        VJ_PHOTO,
        SOUND_BITES,
        VJ_HM,
        VIDEO_SELECTION
    }

    public Type type;
    public String eventId;
    public String imageUrl;
    public String content;
    public String time;
    public int imageRes;
    public float position;
    public long created;

    @Override
    public int compareTo(Object another) {
        HotSpot spot = (HotSpot) another;
        return this.position < spot.position ? -1 : (this.position == spot.position ? 0 : 1);
    }

    public HotSpot() {

    }

    public HotSpot(Type type) {
        this.type = type;
    }

    public HotSpot(String eventId, Type type) {
        this.eventId = eventId;
        this.type = type;
    }

    /**
     * Returns every record stored for the event as an array, empty when there are none, not sorted
     * by position.
     */
    public static HotSpot[] findByEventId(String eventId) {
        List<HotSpot> hotSpots = HotSpot.find(HotSpot.class, "event_id = ?", eventId);
        return hotSpots.toArray(new HotSpot[]{});
    }
}
