/*
 * Checks data-selfie generation from end to end. Each test stores a user, a last event and step
 * counts or photos in prefs, the local tables and the stub server. Then generate() fires the
 * receiver and runs the service it started on the test thread. Results are read back from the
 * HotSpot table and from the shadow notification manager, where the notification is looked up by
 * id 80. Spots are only produced when the alarm's event id matches the stored last event, and
 * assertSavedInOrder requires the rows to be inserted sorted by position.
 */
package com.mivilia.hgr.background;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.domain.StepCount;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GENERATE_DATASELFIE alarm runs DataSelfieService, which saves the last event's
 * HotSpot rows from its step counts and the server's rank, photos and video selection, then posts
 * the data-selfie notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSelfieServiceTest {

    private Application mApp;
    private AppPrefs mPrefs;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = AppPrefs.get(mApp);
        // The shadow records each posted notification by id, so the tests can poll for id 80 and
        // read its extras and content intent.
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void alarmGeneratesSpotsAndNotifies() throws Exception {
        // The first stub user is stored as the current user under id "1", the same id userPhotos
        // counts photos for below.
        JsonObject ann = StubServer.state().getAsJsonArray("users").get(0).getAsJsonObject();
        mPrefs.setUserId("1");
        mPrefs.setUser(new Gson().fromJson(ann, User.class));
        mPrefs.setLastEvent(TestSupport.event("1"));
        // Three counts five minutes apart; 14:05 with 80 steps is the busiest, and its time must
        // show up in a sound bite below.
        new StepCount("1", time("14:00"), 30).save();
        new StepCount("1", time("14:05"), 80).save();
        new StepCount("1", time("14:10"), 10).save();

        generate("1");
        TestSupport.waitFor(() -> mNotifications.getNotification(80) != null);

        Notification notification = mNotifications.getNotification(80);
        assertEquals("Data selfie", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent carries the event id under the same extra key the alarm used.
        assertEquals("1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("extra_event_id"));

        HotSpot[] spots = HotSpot.findByEventId("1");
        // Ten photo places are shared out: the user's own photos take up to six and VJ photos fill
        // the rest, so two user photos would leave eight VJ photos.
        int users = Math.min(6, userPhotos("1", "1"));
        assertEquals(users, ofType(spots, HotSpot.Type.USER_PHOTO).size());
        assertEquals(10 - users, ofType(spots, HotSpot.Type.VJ_PHOTO).size());
        HotSpot moment = ofType(spots, HotSpot.Type.VJ_HM).get(0);
        // The moment sits at the middle of the ring, 0.5, with a 1e-4 tolerance for float
        // rounding.
        assertEquals(0.5f, moment.position, 1e-4f);
        assertEquals("The big moment at Warehouse Nine", moment.content);
        HotSpot video = ofType(spots, HotSpot.Type.VIDEO_SELECTION).get(0);
        // Compared as a server-relative download path, with no host part.
        assertEquals("/api/containers/heineken-hgr-staging/download/ba101.jpg", video.imageUrl);
        // 2.5 / 6 is about 0.4167 of the ring.
        assertEquals(2.5f / 6, video.position, 1e-4f);
        List<HotSpot> bites = ofType(spots, HotSpot.Type.SOUND_BITES);
        // Exactly four sound bites; each anyMatch below only needs some bite to match, so their
        // order is not fixed.
        assertEquals(4, bites.size());
        // rank, most active moment (14:05), duration or steps, guest number
        assertTrue(bites.stream().anyMatch(s -> s.content.matches(".*(#|Number )[1-9].*")));
        // The cast forces float division, since 65 / 360 in ints is 0; this spot must also name
        // 14:05, the busiest count, formatted by convertDateTohhmma.
        assertTrue(bites.stream().anyMatch(s -> s.position == (float) 65 / 360
                && s.content.contains(TimeUtils.convertDateTohhmma(new java.util.Date(time("14:05"))))));
        // Any one of three texts passes; the 10 minutes is the span from the first count at 14:00
        // to the last at 14:10.
        assertTrue(bites.stream().anyMatch(s -> s.content.equals("You danced for 10 minutes.")
                || s.content.equals("You danced off 0 drinks.") || s.content.equals("Your steps stack up to 433 bottles.")));
        assertTrue(bites.stream().anyMatch(s -> s.content.equals("You were guest number 1.")));
        // Ids rising with non-decreasing positions means the rows were inserted already sorted by
        // position.
        assertSavedInOrder(spots);

        // Fewer VJ pictures than places: each used once; none: the moment's spot alone.
        String[] lists = {"[{\"pictures\":{\"original\":\"/a.png\"}},{\"pictures\":{\"original\":\"/b.png\"}}]", "[]"};
        // Each pass clears the spots and the notification, so the wait below only sees this pass's
        // output.
        for (String list : lists) {
            HotSpot.deleteAll(HotSpot.class);
            ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Replaces the VJ media endpoint with a fixed list for this pass only.
            TestSupport.answer("/api/VJMedias", 200, list);
            try {
                generate("1");
                TestSupport.waitFor(() -> mNotifications.getNotification(80) != null);
            } finally {
                // Removed in finally, so a failed wait still restores the server's own VJ media
                // answer for the next pass and the next test.
                TestSupport.server().removeContext("/api/VJMedias");
            }
            spots = HotSpot.findByEventId("1");
            assertEquals(1, ofType(spots, HotSpot.Type.VJ_HM).size());
            // Two pictures for more places than that gives two VJ photos, not repeats that fill
            // the places; the empty list gives none, yet the moment spot stays.
            long vjs = list.equals("[]") ? 0 : 2;
            assertEquals(vjs, ofType(spots, HotSpot.Type.VJ_PHOTO).size());
            // A distinct count equal to the size shows no picture was used twice.
            assertEquals(vjs, ofType(spots, HotSpot.Type.VJ_PHOTO).stream().map(v -> v.imageUrl).distinct().count());
        }
    }

    @Test
    public void keepsFirstLastAndFourPhotosAndIgnoresOtherEvents() throws Exception {
        // nanoTime makes the email and user name unique on each run, so the new user starts with
        // no photos on the stub server.
        String email = "t12-photos-" + System.nanoTime() + "@example.com";
        User[] user = new User[1];
        WebApi.registerWithEmail("t12p" + System.nanoTime(), email, "secret", u -> user[0] = u, (c, m) -> { });
        TestSupport.waitFor(() -> user[0] != null);
        // The new user's server id is read back from the stub server's users by matching the
        // email.
        String userId = StubServer.state().getAsJsonArray("users").asList().stream()
                .filter(u -> new JsonPrimitive(email).equals(u.getAsJsonObject().get("email")))
                .findFirst().get().getAsJsonObject().get("id").getAsString();
        mPrefs.setUserId(userId);
        mPrefs.setUser(user[0]);
        long now = System.currentTimeMillis();
        String eventId = "t12-" + now;
        // A live event that began two hours ago and ends in an hour, with its third time an hour
        // ago; its clock-based id differs from event "1".
        StubServer.addEvent(eventId, "1", ts(now - 7200000), ts(now + 3600000), ts(now - 3600000));
        int[] uploaded = new int[1];
        // Eight photos, p0 to p7, which is more than the six user-photo places.
        for (int i = 0; i < 8; i++) {
            WebApi.uploadPhoto(new byte[]{1, 2, 3}, "p" + i + ".jpg", userId, eventId, r -> uploaded[0]++, (c, m) -> { });
        }
        TestSupport.waitFor(() -> uploaded[0] == 8);
        mPrefs.setLastEvent(TestSupport.event(eventId));

        // another event's id: nothing saved, no notification
        generate("1");
        // Asserted at once with no wait, because generate() has already run the service on this
        // thread.
        assertEquals(0, HotSpot.findByEventId("1").length);
        assertNull(mNotifications.getNotification(80));

        generate(eventId);
        TestSupport.waitFor(() -> mNotifications.getNotification(80) != null);
        HotSpot[] spots = HotSpot.findByEventId(eventId);
        List<HotSpot> photos = ofType(spots, HotSpot.Type.USER_PHOTO);
        HashSet<String> urls = new HashSet<>();
        for (HotSpot photo : photos) {
            // Strips everything up to the last underscore, leaving the uploaded file name; for
            // example, a url ending in _p3.jpg becomes p3.jpg.
            urls.add(photo.imageUrl.replaceAll(".*_", ""));
        }
        // Six of the eight survive, and they must include p0 and p7, the first and last uploaded.
        assertEquals(6, urls.size());
        assertTrue(urls.contains("p0.jpg") && urls.contains("p7.jpg"));
        // 10 - 6 = 4 VJ photos.
        assertEquals(4, ofType(spots, HotSpot.Type.VJ_PHOTO).size());
        assertEquals(0, ofType(spots, HotSpot.Type.VIDEO_SELECTION).size());
        // 15 = 6 user photos + 4 VJ photos + 1 moment + 4 sound bites, with no video.
        assertEquals(15, spots.length);
        for (HotSpot spot : spots) {
            // Positions are fractions of the ring, from 0 inclusive to 1 exclusive; the message
            // names the failing spot.
            assertTrue(spot.type + " " + spot.position, spot.position >= 0 && spot.position < 1);
        }
        assertSavedInOrder(spots);
    }

    /** Fires the app's GENERATE_DATASELFIE alarm and runs the service it starts. */
    private void generate(String eventId) {
        // The same action and extra key as the alarm the app schedules.
        Intent alarm = new Intent(mApp, EventAlarmReceiver.class)
                .setAction("com.mivilia.hgr.action.GENERATE_DATASELFIE").putExtra("extra_event_id", eventId);
        new EventAlarmReceiver().onReceive(mApp, alarm);
        // The receiver only queues the service. Its intent is taken from the shadow's queue and
        // handed to onHandleIntent on the test thread.
        Intent start = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(DataSelfieService.class, start).create().get().onHandleIntent(start);
    }

    private static int userPhotos(String userId, String eventId) {
        int n = 0;
        for (JsonElement e : StubServer.state().getAsJsonArray("eventPictures")) {
            JsonObject p = e.getAsJsonObject();
            // has() is checked first, so pictures with no userId are skipped instead of calling
            // getAsString on a missing field.
            n += p.has("userId") && p.get("userId").getAsString().equals(userId)
                    && p.get("eventId").getAsString().equals(eventId) ? 1 : 0;
        }
        return n;
    }

    private static long time(String hhmm) {
        // Milliseconds for a UTC time of day on one fixed day, so the counts sit exactly five
        // minutes apart whatever the host's time zone.
        return TimeUtils.getDateFromTs("2016-06-18T" + hhmm + ":00.000Z").getTime();
    }

    private static String ts(long time) {
        // The inverse of time(): formats milliseconds as the timestamp string used by the stub
        // server's events.
        return TimeUtils.getTsFromDate(new java.util.Date(time));
    }

    private static List<HotSpot> ofType(HotSpot[] spots, HotSpot.Type type) {
        // Keeps the input order, which is the order findByEventId returned.
        List<HotSpot> found = new ArrayList<>();
        for (HotSpot spot : spots) {
            if (spot.type == type) found.add(spot);
        }
        return found;
    }

    private static void assertSavedInOrder(HotSpot[] spots) {
        for (int i = 1; i < spots.length; i++) {
            // Checks each neighbouring pair; zero or one spot passes without any check.
            assertTrue(spots[i - 1].getId() < spots[i].getId() && spots[i - 1].position <= spots[i].position);
        }
    }
}
