package com.mivilia.hgr;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.background.StepCounterService;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.LocationHelper;
import com.mivilia.hgr.util.TimeUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * Shared by the tests: the stand-in server, a fresh start of the app's process-wide singletons
 * for each test (Robolectric keeps statics between tests), waiting on the main looper while the
 * network threads run, and the app's start from sign-in to the home screen.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Call from @Before: starts the stand-in server and forgets the last test's AppPrefs, EventBus,
     * LocationHelper (it keeps the first app's context), progress dialog and step counter state.
     */
    public static void setUp() throws Exception {
        StubServer.start();
        dropEvents();
        setStaticField(AppPrefs.class, "sInstance", null);
        setStaticField(EventBus.class, "defaultInstance", null);
        setStaticField(LocationHelper.class, "sInstance", null);
        setStaticField(DialogUtil.class, "sDialog", null);
        setStaticField(StepCounterService.class, "sRecordingPendingIntent", null);
        setStaticField(StepCounterService.class, "sCheckingPendingIntent", null);
        setStaticField(StepCounterService.class, "useStepDetector", false);
    }

    /** Runs the main looper, with real time passing, until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Logs in on the server and stores the token and user id, as the login screen does. */
    public static void signIn(String email, String password) throws Exception {
        AppPrefs prefs = AppPrefs.get(RuntimeEnvironment.getApplication());
        WebApi.loginWithEmail(email, password, r -> {
            prefs.setAuthToken(r.getId());
            prefs.setUserId(r.getUserId());
        }, null);
        waitFor(() -> prefs.getUserId() != null);
    }

    /**
     * Past the first launch, runs the app's start (WelcomeActivity) until the events and the user
     * are loaded and it opens home, and opens home as it asks.
     */
    public static ActivityController<HomeActivity> startHome() throws Exception {
        AppPrefs prefs = AppPrefs.get(RuntimeEnvironment.getApplication());
        prefs.setFirstLaunch(false);
        prefs.setLastEventsUpdate(0);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> prefs.getLastEventsUpdate() > 0 && prefs.getUser() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, home).setup();
    }

    /** Joins the live event party mode shows: its button, then yes in the confirm dialog. */
    public static void join(HomeActivity home) {
        home.findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.getSupportFragmentManager().findFragmentByTag("confirm_dialog").getView()
                .findViewById(R.id.btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds an event of locale cn (a copy of event 4) with the given times; apps running in Chinese
     * list only these. Returns its id.
     */
    public static String cnEvent(long start, long end, long moment) {
        String id = "t11-" + System.nanoTime();
        StubServer.addEvent(id, "4", TimeUtils.getTsFromDate(new Date(start)),
                TimeUtils.getTsFromDate(new Date(end)), TimeUtils.getTsFromDate(new Date(moment)));
        return id;
    }

    /**
     * The stand-in server keeps what it is given for the whole run: drops every event that a test
     * added (the data file's ids are numbers), so each test starts with the data file's events.
     */
    private static void dropEvents() {
        JsonArray events = ((JsonObject) getStaticField(StubServer.class, "db")).getAsJsonArray("events");
        synchronized (StubServer.class) {
            for (int i = events.size() - 1; i >= 0; i--)
                if (!events.get(i).getAsJsonObject().get("id").getAsString().matches("\\d+")) events.remove(i);
        }
    }

    /** The stand-in server's HTTPS server, to add paths that answer otherwise. */
    public static HttpServer server() {
        return getStaticField(StubServer.class, "server");
    }

    /** Has the server answer requests under the path with the status and body (none if null). */
    public static void answer(String path, int status, String body) {
        server().createContext(path, ex -> {
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
            ex.sendResponseHeaders(status, bytes != null ? bytes.length : -1);
            if (bytes != null) {
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
    }

    /** A cancelled timer takes no more tasks. */
    public static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    /** The server's copy of the event. */
    public static Event event(String id) {
        for (JsonElement e : StubServer.state().getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return new Gson().fromJson(e, Event.class);
            }
        }
        return null;
    }
}
