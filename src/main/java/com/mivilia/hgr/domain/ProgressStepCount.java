/*
 * Sugar ORM row for steps counted in one ten-second interval of an event, with the record time in
 * milliseconds.
 */
package com.mivilia.hgr.domain;

import com.orm.SugarRecord;

public class ProgressStepCount extends SugarRecord<ProgressStepCount> {
    public String event; // event id
    public long time;
    public int count;

    public ProgressStepCount() {

    }

    public ProgressStepCount(String event, long time, int count) {
        this.event = event;
        this.time = time;
        this.count = count;
    }
}
