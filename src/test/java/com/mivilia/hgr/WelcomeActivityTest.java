package com.mivilia.hgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.server.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: routing by token and first launch (how it works on first launch), the age
 * check, and the three ways in (sign up, log in, web log-in), each back to Welcome's routing.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private AppPrefs mPrefs;
    /** The last screen opened, as the activity that opened it asked. */
    private IntentForResult mStarted;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void routesByTokenAndFirstLaunch() throws Exception {
        // No token: once the events are in, stored sorted, the age check.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestSupport.waitFor(() -> mPrefs.getLastEventsUpdate() != 0);
        tick(1);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.age_verification_block).getVisibility());
        int count = 0;
        for (JsonElement e : StubServer.state().getAsJsonArray("events"))
            count += e.getAsJsonObject().get("locale").getAsString().equals("en") ? 1 : 0;
        Event[] events = App.getEvents();
        assertEquals(count, events.length);
        for (int i = 1; i < events.length; i++)
            assertTrue(events[i - 1].compareTo(events[i]) <= 0);

        // A token on first launch: the user refreshed, how it works, whose return leads home.
        TestSupport.signIn("ann@example.com", "secret1");
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestSupport.waitFor(() -> mPrefs.getUser() != null);
        tick(6);
        HowItWorksActivity howItWorks = next(welcome, HowItWorksActivity.class);
        swipeToClose(howItWorks);
        back(welcome, howItWorks);
        assertFalse(mPrefs.isFirstLaunch());
        tick(1);
        assertHome(welcome);

        // A token after that: home.
        assertHome(welcome());
        // Unless it is closed while it waits.
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(left.get()).clearNextStartedActivities();
        left.pause().stop().destroy();
        tick(6);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void routesAfterTheMaximumWaitWithTheServerDown() throws Exception {
        // A gateway answers for the app's server, which is down.
        TestSupport.answer("/api/events/filtered", 503, null);
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Get event list failed, try again!", ShadowToast.getTextOfLatestToast());
            tick(5);
            assertEquals(View.GONE, welcome.findViewById(R.id.age_verification_block).getVisibility());
            tick(1);
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.age_verification_block).getVisibility());
        } finally {
            TestSupport.server().removeContext("/api/events/filtered");
        }
    }

    @Test
    public void ageCheckLeadsToTheLoginButtons() throws Exception {
        // OK with no country: the alert, whose OK opens the country list; the pick labels the button.
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.btn_ok).performClick();
        assertEquals(welcome.getString(R.string.must_select_country), alertText(welcome));
        alert(welcome).findViewById(R.id.btn_ok).performClick();
        CountryListActivity list = next(welcome, CountryListActivity.class);
        int japan = Arrays.asList(welcome.getResources().getStringArray(R.array.countris)).indexOf("japan");
        ((ListView) list.findViewById(R.id.country_list)).performItemClick(null, japan, 0);
        back(welcome, list);
        assertEquals("japan", mPrefs.getSelectedCountry());
        assertEquals("Japan", ((Button) welcome.findViewById(R.id.btn_select_your_country)).getText().toString());

        // Japan's age is 20: a birthday 19 years ago is refused, 21 years ago opens About.
        birthday(welcome, 19);
        assertEquals("You must be 20 or older to enter.", alertText(welcome));
        birthday(welcome, 21);
        AboutActivity about = next(welcome, AboutActivity.class);
        swipeToClose(about);
        back(welcome, about);
        assertVisibility(welcome, View.VISIBLE, R.id.login_block, R.id.btn_login_with_facebook, R.id.btn_login_with_twitter);
        assertVisibility(welcome, View.GONE, R.id.btn_login_with_weibo);

        // China: Weibo alone.
        welcome = loginButtons("china");
        assertVisibility(welcome, View.VISIBLE, R.id.btn_login_with_weibo);
        assertVisibility(welcome, View.GONE, R.id.btn_login_with_facebook, R.id.btn_login_with_twitter);
    }

    @Test
    public void signsUpWithEmail() throws Exception {
        WelcomeActivity welcome = loginButtons("netherlands");
        welcome.findViewById(R.id.btn_login_with_email).performClick();
        RegisterActivity register = next(welcome, RegisterActivity.class);
        String name = "t9" + UUID.randomUUID().toString().substring(0, 8);
        // Refused: the box unticked or passwords that differ send nothing; a taken email toasts the
        // server's reason and stores nothing.
        signUp(register, name, name + "@example.com", "secret9", false);
        signUp(register, name, name + "@example.com", "secret8", true);
        signUp(register, name, "ann@example.com", "secret9", true);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Email already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.state().getAsJsonArray("users").toString().contains(name));
        assertNull(mPrefs.getAuthToken());
        // Signed up, but the login after it fails: its reason is shown.
        TestSupport.answer("/api/users/login", 503, "{\"error\":{\"message\":\"Try again later\"}}");
        try {
            signUp(register, name + "a", name + "a@example.com", "secret9", true);
            TestSupport.waitFor(() -> "Try again later".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestSupport.server().removeContext("/api/users/login");
        }

        signUp(register, name, name + "@example.com", "secret9", true);
        TestSupport.waitFor(register::isFinishing);
        assertEquals(name, mPrefs.getUser().getUsername());
        signedIn(welcome, register);
    }

    @Test
    public void logsInWithEmail() throws Exception {
        WelcomeActivity welcome = loginButtons("netherlands");
        welcome.findViewById(R.id.link_login).performClick();
        LoginActivity login = next(welcome, LoginActivity.class);
        // A wrong password: the server's reason, nothing stored.
        type(login, R.id.et_email, "bo@example.com");
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("login failed", ShadowToast.getTextOfLatestToast());
        assertNull(mPrefs.getAuthToken());
        assertNull(mPrefs.getUserId());

        type(login, R.id.et_password, "secret2");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(login::isFinishing);
        assertEquals("2", mPrefs.getUserId());
        assertEquals("bo@example.com", mPrefs.getUser().getEmail());
        signedIn(welcome, login);
    }

    @Test
    public void logsInOnTheWeb() throws Exception {
        WelcomeActivity welcome = loginButtons("netherlands");
        welcome.findViewById(R.id.btn_login_with_facebook).performClick();
        WebLoginActivity login = next(welcome, WebLoginActivity.class);
        WebView webView = (WebView) login.findViewById(R.id.webView);
        assertEquals(WebApi.getFacebookAuthUrl(), shadowOf(webView).getLastLoadedUrl());

        // The engine's part: the page the sign-in form leads to, fetched from the server.
        String name = "t9" + UUID.randomUUID().toString().substring(0, 8);
        String url = WebApi.getFacebookAuthUrl() + "?name=" + name;
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        page = page.substring(page.indexOf("<html>") + 6, page.lastIndexOf("</html>"));

        // Shown by another host, even with its own script calling the interface, it is ignored.
        load(webView, "https://partner.path.com/oauth2/authorized");
        assertEquals(WebApi.getFacebookAuthUrl(), shadowOf(webView).getLastLoadedUrl());
        checkToken(webView, page);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mPrefs.getAuthToken());

        // On the auth host the activity asks for the script, which hands the page to the interface.
        load(webView, url);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.checkToken("));
        checkToken(webView, page);
        TestSupport.waitFor(login::isFinishing);
        assertEquals(name, mPrefs.getDisplayName());
        assertNotNull(mPrefs.getUser());
        signedIn(welcome, login);
    }

    /** Runs the main looper's clock on by this many seconds (Welcome checks once a second). */
    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Welcome, opened and routed (at the maximum wait at the latest). */
    private static WelcomeActivity welcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        tick(6);
        return welcome;
    }

    /** Welcome after the age check passed and About closed OK. */
    private WelcomeActivity loginButtons(String country) {
        mPrefs.setSelectedCountry(country);
        WelcomeActivity welcome = welcome();
        birthday(welcome, 40);
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivity(), Activity.RESULT_OK, null);
        return welcome;
    }

    /** Opens the screen that the activity started last, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        mStarted = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), mStarted.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, mStarted.intent).setup().get();
    }

    /** Hands the closed screen's result back to the activity that opened it. */
    private void back(Activity to, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(to).receiveResult(mStarted.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /**
     * The screen closed OK with the server's token for the stored user id; given its result,
     * Welcome routes the new user to how it works.
     */
    private void signedIn(WelcomeActivity welcome, Activity done) {
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        boolean found = false;
        for (JsonElement e : StubServer.state().getAsJsonArray("accessTokens"))
            found |= e.getAsJsonObject().get("id").getAsString().equals(mPrefs.getAuthToken())
                    && e.getAsJsonObject().get("userId").getAsString().equals(mPrefs.getUserId());
        assertTrue(found);
        back(welcome, done);
        tick(1);
        next(welcome, HowItWorksActivity.class);
    }

    private static void birthday(WelcomeActivity welcome, int yearsAgo) {
        Calendar now = Calendar.getInstance();
        ((DatePicker) welcome.findViewById(R.id.datePicker)).updateDate(now.get(Calendar.YEAR) - yearsAgo,
                now.get(Calendar.MONTH), now.get(Calendar.DATE));
        welcome.findViewById(R.id.btn_ok).performClick();
    }

    /** The alert on top. */
    private static View alert(WelcomeActivity welcome) {
        shadowOf(Looper.getMainLooper()).idle();
        return welcome.getSupportFragmentManager().findFragmentByTag("alert_dialog").getView();
    }

    private static String alertText(WelcomeActivity welcome) {
        return ((TextView) alert(welcome).findViewById(R.id.textView)).getText().toString();
    }

    /** Drags the pager on, as a finger would, until the screen closes past its last page. */
    private static void swipeToClose(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < 5 && !activity.isFinishing(); i++) {
            pager.beginFakeDrag();
            pager.fakeDragBy(-pager.getWidth());
            pager.endFakeDrag();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static void signUp(RegisterActivity register, String username, String email, String confirm, boolean ticked) {
        type(register, R.id.et_username, username);
        type(register, R.id.et_email, email);
        type(register, R.id.et_password, "secret9");
        type(register, R.id.et_password_confirm, confirm);
        ((CheckBox) register.findViewById(R.id.read_and_agree)).setChecked(ticked);
        register.findViewById(R.id.btn_create_account).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The engine's part of loading a page: the client's callbacks. */
    private static void load(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** A script calling window.HtmlViewer.checkToken with the page. */
    private static void checkToken(WebView webView, String html) throws Exception {
        Object viewer = shadowOf(webView).getJavascriptInterface("HtmlViewer");
        Method method = viewer.getClass().getMethod("checkToken", String.class);
        method.setAccessible(true);
        method.invoke(viewer, html);
    }

    private static void assertVisibility(Activity activity, int visibility, int... ids) {
        for (int id : ids)
            assertEquals(visibility, activity.findViewById(id).getVisibility());
    }

    private static void assertHome(WelcomeActivity welcome) {
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(welcome.isFinishing());
    }
}
