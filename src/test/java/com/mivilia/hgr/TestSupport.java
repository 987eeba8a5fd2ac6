package com.mivilia.hgr;

import android.os.Looper;

import com.mivilia.hgr.app.AppPrefs;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests: the stand-in server, a fresh start of the app's process-wide singletons
 * for each test (Robolectric keeps statics between tests), and waiting on the main looper while the
 * network threads run.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Call from @Before: starts the stand-in server and forgets the last test's AppPrefs and EventBus. */
    public static void setUp() throws Exception {
        StubServer.start();
        clearStatic(AppPrefs.class, "sInstance");
        clearStatic(EventBus.class, "defaultInstance");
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

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
