/*
 * Event-bus message pairing an event id with the phase it has entered, from preparation through
 * end.
 */
package com.mivilia.hgr.domain;

public class EBEvent {

    public String eventId;
    public Type type;

    public EBEvent(String eventId, Type type) {
        this.eventId = eventId;
        this.type = type;
    }

    public enum Type {
        PREPARE,
        START,
        HM_PREPARE,
        HEINEKEN_MOMENT,
        END
    }
}
