/*
 * Sugar ORM row of a step count for an event at a given time in milliseconds, shaped like
 * ProgressStepCount.
 */
package com.mivilia.hgr.domain;

import com.orm.SugarRecord;

public class StepCount extends SugarRecord<StepCount> {
    public String event; // event id
    public long time;
    public int count;

    public StepCount() {

    }

    public StepCount(String event, long time, int count) {
        this.event = event;
        this.time = time;
        this.count = count;
    }
}
