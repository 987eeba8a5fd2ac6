/*
 * Drives the account settings screen against the stub server. Each test registers a fresh user,
 * signs in, and reaches the screen by tapping through the home screen's More tab. It then checks
 * the profile shown and what a password change does. fromMoreTab builds the starting state for
 * both tests, and save fills the three password fields and taps save. password reads the stored
 * password back from the stub server's state, so the result is checked on the server side and not
 * only on screen. Web calls finish asynchronously, so outcomes are awaited through
 * TestSupport.waitFor, usually on the latest toast's text.
 */
package com.mivilia.hgr;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.server.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {

    private AppPrefs mPrefs;
    /**
     * Made unique per test by a nanoTime suffix, so each registration uses a name not yet in the
     * stub server's users and password() finds exactly that user.
     */
    private String mName;

    @Before
    public void setUp() throws Exception {
        // Runs before the prefs are fetched, so the prefs and server that each test reads are the
        // ones this prepares.
        TestSupport.setUp();
        mPrefs = AppPrefs.get(RuntimeEnvironment.getApplication());
        mName = "acct" + System.nanoTime();
    }

    @Test
    public void changesThePasswordFromTheMoreTab() throws Exception {
        AccountSettingActivity settings = fromMoreTab();
        assertEquals(mName, text(settings, R.id.user_name));
        assertEquals(mName + "@example.com", text(settings, R.id.user_email));
        assertEquals("Tokyo, Japan", text(settings, R.id.user_location));

        save(settings, "old-pass", "new-pass", "new-pass");
        TestSupport.waitFor(() -> "password changed!".equals(ShadowToast.getTextOfLatestToast()));
        // Joining the three fields checks them all at once: the result equals "" only if every
        // field was cleared after the successful change.
        assertEquals("", text(settings, R.id.et_old_password) + text(settings, R.id.et_new_password)
                + text(settings, R.id.et_retype_password));
        assertEquals("new-pass", password());
    }

    @Test
    public void wrongOldPasswordOrADisplayNameChangesNothing() throws Exception {
        AccountSettingActivity settings = fromMoreTab();
        save(settings, "wrong-pass", "new-pass", "new-pass");
        TestSupport.waitFor(() -> "password not match!".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected old password leaves the server's password as registered, and the typed old
        // password stays in its field.
        assertEquals("old-pass", password());
        assertEquals("wrong-pass", text(settings, R.id.et_old_password));

        // With a display name in the prefs, a freshly built screen shows that name and hides the
        // whole password block.
        mPrefs.setDisplayName("Night Owl");
        settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        assertEquals("Night Owl", text(settings, R.id.user_name));
        assertEquals(View.GONE, settings.findViewById(R.id.change_password_block).getVisibility());
    }

    /** From the app's start, signed up and in as a new user, through the More tab's row. */
    private AccountSettingActivity fromMoreTab() throws Exception {
        String email = mName + "@example.com";
        boolean[] registered = {false};
        // The flag is held in an array so the lambda can set it; the failure callback ignores
        // errors, so a failed registration shows only as the flag never being set.
        WebApi.registerWithEmail(mName, email, "old-pass", u -> registered[0] = true, (c, m) -> { });
        TestSupport.waitFor(() -> registered[0]);
        TestSupport.signIn(email, "old-pass");
        // The location the first test expects on screen, stored with a current update time.
        mPrefs.setMyLocation("Tokyo, Japan");
        mPrefs.setLastLocationUpdate(System.currentTimeMillis());
        HomeActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.tab_more).performClick();
        // Lets the More tab's fragment finish attaching before its account_setting row is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.account_setting).performClick();
        // The click only records the intent; the screen is built from it so it receives what home
        // would send.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(AccountSettingActivity.class, next).setup().get();
    }

    private static void save(AccountSettingActivity settings, String old, String newp, String retype) {
        ((TextView) settings.findViewById(R.id.et_old_password)).setText(old);
        ((TextView) settings.findViewById(R.id.et_new_password)).setText(newp);
        ((TextView) settings.findViewById(R.id.et_retype_password)).setText(retype);
        settings.findViewById(R.id.save_button).performClick();
    }

    /** The user's password on the server (users signed in with a provider have no username). */
    private String password() {
        for (JsonElement user : StubServer.state().getAsJsonArray("users")) {
            // Comparing as JsonPrimitive means a user object with no username, whose get returns
            // null, simply fails to match instead of throwing.
            if (new JsonPrimitive(mName).equals(user.getAsJsonObject().get("username"))) {
                return user.getAsJsonObject().get("password").getAsString();
            }
        }
        // Null when no user has the name, so the caller's assertEquals fails and reports null.
        return null;
    }

    private static String text(AccountSettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
