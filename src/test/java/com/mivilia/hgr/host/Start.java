package com.mivilia.hgr.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on the host, Robolectric: starts the stand-in server, lets Robolectric create the
 * app from its manifest and opens its launcher activity, then runs the main looper, with real time
 * passing too for the network threads, for -Dstart.seconds (default 10). It opens the activities
 * the app starts and closes those it finishes, as the OS would, then writes the screen shown as a
 * PNG (-Dstart.png, default target/start.png) and prints the activity shown. Surefire runs it only
 * when asked: mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private static final long STEP = 100;

    /** An activity on the back stack, with the start that opened it. */
    private static class Shown {
        final ActivityController<? extends Activity> controller;
        final IntentForResult start;

        Shown(ActivityController<? extends Activity> controller, IntentForResult start) {
            this.controller = controller;
            this.start = start;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private Application mApp;
    private long mTime;
    /** Top first. */
    private final Deque<Shown> mStack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        open(new IntentForResult(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), -1));
        long end = Long.getLong("start.seconds", 10) * 1000;
        for (mTime = 0; mTime < end && !mStack.isEmpty(); mTime += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            Thread.sleep(STEP);
            follow();
        }
        if (mStack.isEmpty()) {
            System.out.println("No activity shown: the app closed.");
            return;
        }
        Activity shown = mStack.peek().activity();
        View decor = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Activity shown: " + shown.getClass().getName());
        System.out.println("Screen: " + png + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    /** Opens the activities started since the last step, then closes the finished ones. */
    private void follow() throws Exception {
        openStarted();
        while (!mStack.isEmpty() && mStack.peek().activity().isFinishing()) {
            Shown done = mStack.pop();
            done.controller.pause();
            Shown back = mStack.peek();
            if (back != null) {
                back.controller.restart();
                if (done.start.requestCode >= 0) {
                    shadowOf(back.activity()).receiveResult(done.start.intent,
                            shadowOf(done.activity()).getResultCode(), shadowOf(done.activity()).getResultIntent());
                }
                back.controller.resume();
                log(back.activity());
            }
            done.controller.stop().destroy();
            openStarted();
        }
        // Those finished below the top are already stopped.
        for (Iterator<Shown> it = mStack.iterator(); it.hasNext(); ) {
            Shown s = it.next();
            if (s != mStack.peek() && s.activity().isFinishing()) {
                s.controller.destroy();
                it.remove();
            }
        }
    }

    private void openStarted() throws ClassNotFoundException {
        LinkedList<IntentForResult> started = new LinkedList<>();
        for (IntentForResult s; (s = shadowOf(mApp).getNextStartedActivityForResult()) != null; ) {
            started.addFirst(s);
        }
        for (IntentForResult s : started) {
            open(s);
        }
    }

    private void open(IntentForResult start) throws ClassNotFoundException {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(start.intent, 0);
        if (info == null) {
            System.out.println(String.format("%6.1f s  no activity for %s", mTime / 1000.0, start.intent));
            return;
        }
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Shown covered = mStack.peek();
        if (covered != null) covered.controller.pause();
        mStack.push(new Shown(Robolectric.buildActivity(cls, start.intent).setup(), start));
        if (covered != null) covered.controller.stop();
        log(mStack.peek().activity());
    }

    private void log(Activity a) {
        System.out.println(String.format("%6.1f s  %s", mTime / 1000.0, a.getClass().getName()));
    }
}
