/*
 * Exercises the data-selfie tab through HomeActivity. The first test builds real spots by running
 * the receiver and DataSelfieService on saved step counts. It then draws the halo, taps a spot and
 * pages through DataSelfieSpotsActivity, checking each page and both share buttons. The other
 * tests set prefs or a stored DataSelfie directly and check which panel the tab shows. Private
 * halo fields are read by reflection, and the main looper is idled after clicks so fragment
 * transactions and delayed posts run before the asserts.
 */
package com.mivilia.hgr.fragment;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.DataSelfieSpotsActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.background.DataSelfieService;
import com.mivilia.hgr.background.EventAlarmReceiver;
import com.mivilia.hgr.domain.DataSelfie;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.domain.StepCount;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.TimeUtils;
import com.mivilia.hgr.widget.HaloDataView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data-selfie tab (steady, tracking, or the halo of the last event's spots) and the
 * spot pages opened from it, with their share buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataSelfieFragmentTest {

    private Application mApp;
    private AppPrefs mPrefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = AppPrefs.get(mApp);
    }

    @Test
    public void haloOpensSpotPagesAndBothShare() throws Exception {
        TestSupport.signIn("ann@example.com", "secret1");
        int[] uploaded = new int[1];
        // A real PNG from the stub files is uploaded, so the user-photo page has an image to
        // decode.
        byte[] png = Files.readAllBytes(new File("stubs/data/files/vj2.png").toPath());
        WebApi.uploadPhoto(png, "t12.png", "1", "1", r -> uploaded[0]++, (c, m) -> { });
        TestSupport.waitFor(() -> uploaded[0] == 1);
        // The stored user is the first stub user, whose name feeds the caption checked in
        // checkPage.
        mPrefs.setUser(new Gson().fromJson(StubServer.state().getAsJsonArray("users").get(0), User.class));
        mPrefs.setLastLocationUpdate(System.currentTimeMillis());
        // the night of event 1 is over: its steps are saved and the generation alarm fires
        mPrefs.setLastEvent(TestSupport.event("1"));
        long start = TimeUtils.getDateFromTs("2016-06-18T13:00:00.000Z").getTime();
        for (int i = 0; i < 20; i++) {
            // Twenty counts five minutes apart from 13:00 UTC. 50 + (i * 37) % 90 spreads them
            // between 50 and 139; for example, i = 1 gives 87 and i = 3 gives 71.
            new StepCount("1", start + i * 300000L, 50 + (i * 37) % 90).save();
        }
        new EventAlarmReceiver().onReceive(mApp, new Intent("com.mivilia.hgr.action.GENERATE_DATASELFIE")
                .putExtra("extra_event_id", "1"));
        Intent generate = shadowOf(mApp).getNextStartedService();
        // startCommand runs the queued intent through the service's normal start path, and the
        // test waits below for the rows to appear.
        Robolectric.buildService(DataSelfieService.class, generate).create().startCommand(0, 1);
        TestSupport.waitFor(() -> HotSpot.findByEventId("1").length > 0);
        // count is the number of spots that both the halo and the pager must show.
        int count = HotSpot.findByEventId("1").length;

        HomeActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.tab_data_selfie).performClick();
        // Idles the main looper so the tab's fragment is attached and laid out before the halo's
        // size is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.data_selfie).getVisibility());
        assertEquals("Singapore", ((TextView) home.findViewById(R.id.location)).getText().toString());
        ViewGroup container = (ViewGroup) home.findViewById(R.id.container);
        HaloDataView halo = (HaloDataView) container.getChildAt(0);
        assertTrue(halo.getWidth() > 0);
        Bitmap frame = Bitmap.createBitmap(halo.getWidth(), halo.getHeight(), Bitmap.Config.ARGB_8888);
        // two frames, as the window draws them: the halo, then the dot and the spots over it
        halo.draw(new Canvas(frame));
        halo.draw(new Canvas(frame));
        // One screen point per spot, in the order of the saved rows.
        PointF[] points = (PointF[]) field(halo, "mSpotPositions");
        assertEquals(count, points.length);
        // tap a spot clear of the rolling dot and of the spots before it (the view's 60 px hit box)
        RectF dot = (RectF) field(halo, "mArrowPosition");
        // r is half the spot bitmap's height, the drawn radius of a spot.
        float r = ((Bitmap) field(halo, "mSpotBitmap")).getHeight() / 2f;
        // If no spot is clear, the index runs past the array and the test fails with an exception.
        int tap = 0;
        while (!clear(points, tap, dot, r)) tap++;
        halo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points[tap].x, points[tap].y, 0));

        Intent pages = shadowOf(home).getNextStartedActivity();
        // The chosen spot's index travels as extra_selected, counted from 0.
        assertEquals(tap, pages.getIntExtra("extra_selected", -1));
        DataSelfieSpotsActivity spots = Robolectric.buildActivity(DataSelfieSpotsActivity.class, pages).setup().get();
        TextView indicator = (TextView) spots.findViewById(R.id.page_indicator);
        // The indicator counts from 1, so index 0 shows "1/count".
        assertEquals((tap + 1) + "/" + count, indicator.getText().toString());
        // The spots travel as a JSON array of HotSpot in extra_hotspots.
        HotSpot[] shown = new Gson().fromJson(pages.getStringExtra("extra_hotspots"), HotSpot[].class);
        ViewPager pager = (ViewPager) spots.findViewById(R.id.viewpager);
        for (int i = 0; i < shown.length; i++) {
            pager.setCurrentItem(i);
            assertEquals((i + 1) + "/" + count, indicator.getText().toString());
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
            // is how page i's fragment is found.
            View page = spots.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
            checkPage(page, shown[i]);
        }

        // share of the current page
        spots.findViewById(R.id.btn_share).performClick();
        checkShared(spots);
        // Opened without spots, its share button has nothing to share.
        DataSelfieSpotsActivity empty = Robolectric.buildActivity(DataSelfieSpotsActivity.class).setup().get();
        // Built without an intent, so it has no spots and no current page.
        empty.findViewById(R.id.btn_share).performClick();
        // No share_dialog fragment means nothing was saved or shown.
        assertNull(empty.getSupportFragmentManager().findFragmentByTag("share_dialog"));

        home.findViewById(R.id.action_bar_share).performClick();
        // checkShared deleted the earlier JPEG, so a count of one means this share saved its own
        // file.
        checkShared(home);

        // New counts, a new halo (its first frame, then the one that shows it).
        Bitmap before = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        // before holds a frame drawn with the old counts.
        halo.draw(new Canvas(before));
        halo.setData(new int[]{5, 500, 5, 500});
        // This frame is drawn and thrown away; only the next draw, into after, is compared.
        halo.draw(new Canvas(frame));
        Bitmap after = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        halo.draw(new Canvas(after));
        // Differing pixels show the halo follows the new counts.
        assertFalse(before.sameAs(after));
    }

    /**
     * A data selfie stored with no last event and no step counts: its own event, and its spots
     * laid out though the VJ photos fail and there is no video.
     */
    @Test
    public void storedSelfieWithoutALastEvent() throws Exception {
        TestSupport.signIn("ann@example.com", "secret1");
        Event event = TestSupport.event("2");
        // Built around the event's moment time; no step counts are saved for this event.
        DataSelfie selfie = new DataSelfie(event, 1000L, event.getHeinekenMomentTime().getTime(), 3L);
        selfie.setDuration(60);
        selfie.save();
        HomeActivity home = TestSupport.startHome().get();
        // The VJ media endpoint answers 503, so the VJ photos fail while the tab loads.
        TestSupport.answer("/api/VJMedias", 503, null);
        try {
            click(home, R.id.tab_data_selfie);
            assertEquals("Hong Kong", ((TextView) home.findViewById(R.id.location)).getText().toString());
            HaloDataView halo = (HaloDataView) ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
            // The halo gets its spots later than the tab appears, so the test polls its field.
            TestSupport.waitFor(() -> field(halo, "mSpots") != null);
            // Four spots still come out despite the failed VJ photos and the missing video.
            assertEquals(4, ((HotSpot[]) field(halo, "mSpots")).length);
            // Drawing with these spots must not throw.
            halo.draw(new Canvas(Bitmap.createBitmap(halo.getWidth(), halo.getHeight(), Bitmap.Config.ARGB_8888)));
        } finally {
            // Restores the server's own answer even if an assertion fails.
            TestSupport.server().removeContext("/api/VJMedias");
        }
    }

    @Test
    public void steadyBeforeAndTrackingForSevenHoursAfter() throws Exception {
        // Only a stored user, with no sign-in and no events in prefs.
        mPrefs.setUser(new Gson().fromJson(StubServer.state().getAsJsonArray("users").get(0), User.class));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, showTab(home, R.id.steady));
        // The steady panel's button opens the events list in the tab.
        assertTrue(click(home, R.id.attend_an_event) instanceof EventsFragment);

        // seven hours after the last event's end (and no spots): steady again
        Event last = TestSupport.event("1");
        long now = System.currentTimeMillis();
        // 25200000 ms is seven hours, so an end one minute before that is too old to track.
        last.setEndTime(TimeUtils.getTsFromDate(new Date(now - 25200000L - 60000)));
        mPrefs.setLastEvent(last);
        assertEquals(View.VISIBLE, showTab(home, R.id.steady));
        // With no spots saved, the data-selfie panel stays hidden as well.
        assertEquals(View.GONE, home.findViewById(R.id.data_selfie).getVisibility());
        click(home, R.id.attend_an_event);

        Event current = TestSupport.event("3");
        // A current event selects the tracking panel, showing its city, venue and brief time.
        mPrefs.setCurrentEvent(current);
        assertEquals(View.VISIBLE, showTab(home, R.id.tracking));
        assertEquals("Tokyo", ((TextView) home.findViewById(R.id.city)).getText().toString());
        assertEquals("Tower Room", ((TextView) home.findViewById(R.id.location1)).getText().toString());
        assertEquals(current.getBrief(), ((TextView) home.findViewById(R.id.time)).getText().toString());
        assertTrue(click(home, R.id.party_mode) instanceof PartyModeFragment);

        // less than seven hours after its end the last event stands in for the current one
        mPrefs.setCurrentEvent(null);
        // Ended one minute less than seven hours ago, so it is still tracked and shows the last
        // event's venue.
        last.setEndTime(TimeUtils.getTsFromDate(new Date(now - 25200000L + 60000)));
        mPrefs.setLastEvent(last);
        assertEquals(View.VISIBLE, showTab(home, R.id.tracking));
        assertEquals("Warehouse Nine", ((TextView) home.findViewById(R.id.location1)).getText().toString());
    }

    /** Opens the data-selfie tab and returns the visibility of one of its panels. */
    private static int showTab(HomeActivity home, int panel) {
        click(home, R.id.tab_data_selfie);
        return home.findViewById(panel).getVisibility();
    }

    /** Clicks a view and returns the fragment then shown in the tab. */
    private static Fragment click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        // Runs the queued fragment transaction so findFragmentById sees the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
    }

    private void checkPage(View page, HotSpot spot) throws Exception {
        if (spot.type == HotSpot.Type.SOUND_BITES) {
            assertEquals(spot.content, ((TextView) page.findViewById(R.id.sb_text)).getText().toString());
            return;
        }
        // User photos load into the photo view; every other non-text spot loads into vj_photo.
        ImageView photo = page.findViewById(spot.type == HotSpot.Type.USER_PHOTO ? R.id.photo : R.id.vj_photo);
        // Each poll advances the looper by 100 ms so the image loading posts can run; tick always
        // returns true.
        TestSupport.waitFor(() -> tick() && photo.getDrawable() != null);
        if (spot.type != HotSpot.Type.USER_PHOTO) {
            // Pages other than user photos carry the signed-in user's caption and the spot's own
            // text.
            assertEquals("ann's data selfie", ((TextView) page.findViewById(R.id.sbs_dataselfie)).getText().toString());
            assertEquals(spot.content, ((TextView) page.findViewById(R.id.vj_text)).getText().toString());
        }
    }

    /** One JPEG saved under Pictures/Heineken (then removed) and the share dialog open. */
    private void checkShared(FragmentActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("share_dialog"));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Heineken")
                .listFiles();
        // Exactly one file, because each call deletes its file at the end and the next share
        // starts from none.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
        saved[0].delete();
    }

    private static boolean clear(PointF[] points, int tap, RectF dot, float r) {
        // The tap's 60 px box, half-width 30, must miss the dot's rectangle.
        boolean clear = !RectF.intersects(dot, box(points[tap], 30));
        for (int i = 0; i < tap; i++) {
            // It must also miss each earlier spot's circle, boxed with half-width r.
            clear &= !RectF.intersects(box(points[i], r), box(points[tap], 30));
        }
        return clear;
    }

    private static RectF box(PointF p, float half) {
        return new RectF(p.x - half, p.y - half, p.x + half, p.y + half);
    }

    /** Lets the app's delayed messages run: advances the main looper's clock. */
    private static boolean tick() {
        // idleFor runs the posts that fall due within the next 100 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        // Needed because the halo's fields are private; getDeclaredField only searches the
        // object's own class, not its superclasses.
        f.setAccessible(true);
        return f.get(o);
    }
}
