/*
 * Drives the moment screen with a current event stored in AppPrefs. The event's moment time lies
 * seconds ahead, and the main looper's clock is advanced in small steps until the countdown shows
 * 1, the background turns green and the vibrator runs. The test then steps through one beat and
 * the timed close. The second test reads the screen's private mTimer by reflection before tearing
 * the activity down. It then checks through TestSupport that the timer was cancelled.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.Timer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The moment screen (opened by the HM_PREPARE alarm, see EventAlarmReceiverTest): it counts down to
 * the current event's moment, beats green and black with vibration for 90 s, then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class HeinekenMomentActivityTest {

    @Test
    public void countsDownBeatsThenCloses() throws Exception {
        // The first check runs on the state this prepares, with no current event stored.
        TestSupport.setUp();
        // With no current event it closes at once.
        assertTrue(Robolectric.buildActivity(HeinekenMomentActivity.class).setup().get().isFinishing());

        // An event parsed from JSON holding only an id; the moment time set next is the only other
        // field the screen is given.
        Event event = new Gson().fromJson("{\"id\":\"t11-moment\"}", Event.class);
        // Six seconds ahead, so the countdown has several values to pass through before reaching
        // 1.
        long at = System.currentTimeMillis() + 6000;
        event.setHeinekenMomentTime(TimeUtils.getTsFromDate(new Date(at)));
        AppPrefs.get(RuntimeEnvironment.getApplication()).setCurrentEvent(event);
        HeinekenMomentActivity moment = Robolectric.buildActivity(HeinekenMomentActivity.class).setup().get();
        TextView count = (TextView) moment.findViewById(R.id.tv_count_down);
        TestSupport.waitFor(() -> {
            // Advances the looper clock in 20 ms steps so each countdown tick is seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return "1".equals(count.getText().toString());
        });
        // Fully opaque green marks the first beat; it must not arrive before the moment itself.
        TestSupport.waitFor(() -> background(moment) == 0xFF00FF00);
        assertTrue(System.currentTimeMillis() >= at);
        // The green beat comes with a 300 ms vibration.
        assertEquals(300, shadowOf((Vibrator) moment.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
        // 310 ms later the beat has ended and the background is opaque black again.
        assertEquals(0xFF000000, background(moment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(88));
        // About 88.3 s after the first green beat the screen is still open; 2 s more, about 90.3
        // s, and it is finishing.
        assertFalse(moment.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(moment.isFinishing());
    }

    @Test
    public void leavingStopsTheCountdown() throws Exception {
        TestSupport.setUp();
        Event event = new Gson().fromJson("{\"id\":\"t11-moment\"}", Event.class);
        // A minute ahead, so the countdown is still running when the screen is left.
        event.setHeinekenMomentTime(TimeUtils.getTsFromDate(new Date(System.currentTimeMillis() + 60000)));
        AppPrefs.get(RuntimeEnvironment.getApplication()).setCurrentEvent(event);
        ActivityController<HeinekenMomentActivity> moment = Robolectric.buildActivity(HeinekenMomentActivity.class).setup();
        // Read before teardown, since the field may no longer point at the timer afterwards.
        Timer timer = ReflectionHelpers.getField(moment.get(), "mTimer");
        moment.pause().stop().destroy();
        TestSupport.assertCancelled(timer);
    }

    private static int background(HeinekenMomentActivity moment) {
        // The root background must be a ColorDrawable for the colour to be read.
        return ((ColorDrawable) moment.findViewById(R.id.root_view).getBackground()).getColor();
    }
}
