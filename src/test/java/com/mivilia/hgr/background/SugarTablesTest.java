/*
 * Runs the Sugar record classes against the host database under Robolectric. One test saves a row
 * of each type and reads it back through the classes' own finders. The other writes a StepCount
 * through StepCounterReceiver and checks the line DataSelfieService logs after its query. Receiver
 * and service are linked only through prefs: the same event is set as current for recording and
 * then as last for generation.
 */
package com.mivilia.hgr.background;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.DataSelfie;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.domain.ProgressStepCount;
import com.mivilia.hgr.domain.StepCount;
import com.mivilia.hgr.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sugar's tables on the host: the records save and load, and a StepCount saved by
 * StepCounterReceiver is found by DataSelfieService's query.
 */
@RunWith(RobolectricTestRunner.class)
public class SugarTablesTest {

    private static Event event(String id) {
        // Only the id comes from JSON; start and end are set an hour either side of now, so the
        // event is live.
        Event event = new Gson().fromJson("{\"id\":\"" + id + "\"}", Event.class);
        long now = System.currentTimeMillis();
        event.setStartTime(TimeUtils.getTsFromDate(new Date(now - 3600000)));
        event.setEndTime(TimeUtils.getTsFromDate(new Date(now + 3600000)));
        return event;
    }

    @Test
    public void recordsSaveAndLoad() {
        new StepCount("e1", 1000, 5).save();
        new ProgressStepCount("e1", 2000, 7).save();
        HotSpot spot = new HotSpot("e1", HotSpot.Type.VJ_PHOTO);
        // A non-default position checks that the float column round-trips exactly, hence the zero
        // tolerance below.
        spot.position = 0.5f;
        spot.save();
        DataSelfie selfie = new DataSelfie(event("e1"));
        selfie.setTotalSteps(12);
        selfie.save();

        assertEquals(5, StepCount.find(StepCount.class, "event = ?", "e1").get(0).count);
        assertEquals(7, ProgressStepCount.listAll(ProgressStepCount.class).get(0).count);
        assertEquals(HotSpot.Type.VJ_PHOTO, HotSpot.findByEventId("e1")[0].type);
        assertEquals(0.5f, HotSpot.findByEventId("e1")[0].position, 0f);
        assertEquals(12, DataSelfie.findByEventId("e1").getTotalSteps());
        assertEquals("e1", DataSelfie.findByEventId("e1").getEvent().getId());
    }

    @Test
    public void receiverStepCountFoundByDataSelfieQuery() {
        Application app = RuntimeEnvironment.getApplication();
        Event event = event("e2");
        AppPrefs prefs = AppPrefs.get(app);
        prefs.setCurrentEvent(event);
        prefs.setInitSteps(0);
        prefs.setLastRecordSteps(0);
        // With the baseline and the last record both at 0 and 42 current steps, the receiver's row
        // for e2 holds 42 steps.
        prefs.setCurrentSteps(42);
        new StepCounterReceiver().onReceive(app, new Intent("com.mivilia.hgr.action.RECORD_STEPS"));

        prefs.setLastEvent(event);
        // generate only queues the service; the queued intent is then run here on this thread.
        DataSelfieService.generate(app, "e2");
        Intent generate = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DataSelfieService.class, generate).create().get().onHandleIntent(generate);

        // The count of 1 shows the service's query found the receiver's single row.
        assertEquals("Step counts # 1", ShadowLog.getLogsForTag("DataSelfie").get(0).msg);
    }
}
