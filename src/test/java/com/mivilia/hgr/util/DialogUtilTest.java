/*
 * Checks DialogUtil's dialogs on a WelcomeActivity: alerts and confirms, the event chooser, the
 * debug event editor, and the image-sent and progress dialogs. setUp adds an event to StubServer,
 * builds the activity and waits until an events update is recorded, so tests that read events find
 * data. The helpers idle the main looper before looking up a dialog fragment by tag, because
 * showing and dismissing only take effect once queued work runs. click() presses a button and then
 * checks the fragment is gone.
 */
package com.mivilia.hgr.util;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.WelcomeActivity;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.fragment.ConfirmDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

    private WelcomeActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        long now = System.currentTimeMillis();
        // nanoTime keeps the name unique across runs of setUp. Start is an hour before now and end
        // an hour after (3600000 ms), so the event spans the present.
        StubServer.addEvent("dialog" + System.nanoTime(), "3", ts(now - 3600000), ts(now + 3600000),
                ts(now + 1800000));
        mActivity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppPrefs prefs = AppPrefs.get(mActivity);
        // Waits until the activity has recorded an events update, so App's event lists are filled
        // before any test reads them.
        TestSupport.waitFor(() -> prefs.getLastEventsUpdate() > 0);
    }

    @Test
    public void alertsAndConfirmRunTheirListeners() {
        // An alert without a listener. Ok must still close it.
        DialogUtil.showAlert(mActivity, R.string.must_select_country);
        assertEquals(mActivity.getString(R.string.must_select_country), text(shown("alert_dialog"), R.id.textView));
        click("alert_dialog", R.id.btn_ok);

        final List<String> calls = new ArrayList<>();
        // The list records the order in which listeners run, checked at the end.
        DialogUtil.showAlert(mActivity, "Sure?", () -> calls.add("ok"));
        click("alert_dialog", R.id.btn_ok);
        ConfirmDialogFragment.Listener listener = new ConfirmDialogFragment.Listener() {
            public void yes() {
                calls.add("yes");
            }

            public void no() {
                calls.add("no");
            }
        };
        DialogUtil.showConfirm(mActivity, "Join?", listener);
        click("confirm_dialog", R.id.btn_yes);
        DialogUtil.showConfirm(mActivity, "Join?", listener);
        click("confirm_dialog", R.id.btn_no);
        // One entry per button shows each listener ran once, and only for its own button.
        assertEquals(Arrays.asList("ok", "yes", "no"), calls);
    }

    @Test
    public void eventChooserHasAButtonPerEventInTheFont() {
        // copyOf pads with null if fewer than two events exist, so the test needs at least two.
        Event[] events = Arrays.copyOf(App.getEvents(), 2);
        Event[] chosen = new Event[1];
        DialogUtil.showEventChooser(mActivity, events, e -> chosen[0] = e);
        LinearLayout root = (LinearLayout) shown("event_chooser");
        assertEquals(2, root.getChildCount());
        for (int i = 0; i < 2; i++) {
            Button button = (Button) root.getChildAt(i);
            assertEquals(events[i].getClub().getName() + " " + events[i].getClub().getCity(), button.getText());
            // assertSame passes only if both calls give the same Typeface object, so it relies on
            // createFromAsset sharing one instance per asset.
            assertSame(Typeface.createFromAsset(mActivity.getAssets(), "fonts/FuturaStd-Condensed.otf"), button.getTypeface());
        }
        root.getChildAt(1).performClick();
        closed("event_chooser");
        // Ids are compared because the chosen event need not be the same object.
        assertEquals(events[1].getId(), chosen[0].getId());
    }

    @Test
    public void debugEventLoadsAndSavesTheFirstActiveEvent() {
        // Save must change this very object, since the checks after save read it.
        Event first = App.getActiveEvents()[0];
        DialogUtil.showDebugEvent(mActivity);
        View view = shown("debug_dialog");
        view.findViewById(R.id.btn_load).performClick();
        assertEquals(first.getName(), text(view, R.id.name));
        assertEquals(ts(first.getStartTime().getTime()), text(view, R.id.startTime));
        assertEquals(ts(first.getEndTime().getTime()), text(view, R.id.endTime));

        // A new end two hours on (7200000 ms), formatted the way the dialog shows times.
        String end = ts(System.currentTimeMillis() + 7200000);
        ((TextView) view.findViewById(R.id.name)).setText("Debug Night");
        ((TextView) view.findViewById(R.id.endTime)).setText(end);
        click("debug_dialog", R.id.btn_save);
        assertEquals("Debug Night", first.getName());
        assertEquals(end, ts(first.getEndTime().getTime()));
    }

    @Test
    public void imageSentAndProgressDialogs() {
        DialogUtil.showImageSent(mActivity);
        assertEquals(mActivity.getString(R.string.image_sent_message), text(shown("image_sent"), R.id.textView));
        click("image_sent", R.id.btn_ok);

        boolean[] cancelled = {false};
        DialogUtil.showProgressDialog(mActivity, d -> cancelled[0] = true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A second show while one is open keeps the same dialog, as the next check shows.
        DialogUtil.showProgressDialog(mActivity);
        assertSame(progress, ShadowDialog.getLatestDialog());
        progress.cancel();
        // Idles so the cancel listener, run from the queue, has fired before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        DialogUtil.dismissProgressDialog();
        // After dismissProgressDialog, showing again gives a new dialog.
        DialogUtil.showProgressDialog(mActivity);
        Dialog next = ShadowDialog.getLatestDialog();
        assertNotSame(progress, next);
        DialogUtil.dismissProgressDialog();
        assertFalse(next.isShowing());
    }

    /** The view of the dialog fragment shown with the tag. */
    private View shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        // isVisible requires the fragment to be added and shown, not just found.
        assertTrue(dialog.isVisible());
        return dialog.getView();
    }

    /** Clicks the dialog's button and checks the dialog closed. */
    private void click(String tag, int id) {
        shown(tag).findViewById(id).performClick();
        closed(tag);
    }

    private void closed(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper idles, a dismissed dialog's fragment is removed, so its tag finds
        // nothing.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String ts(long time) {
        // Expected times go through the same TimeUtils formatting, so comparisons don't depend on
        // the format itself.
        return TimeUtils.getTsFromDate(new Date(time));
    }
}
