/*
 * Tests the More tab from a signed-in start: the user's name and location, the QR code the tab
 * shows, the rows that open other screens, and logout. The QR code is checked by rendering it,
 * decoding its pixels with ZXing and parsing the result as JSON, so the assertions read what a
 * scanner would read. Logout is tested twice. In one case the server accepts, and even with
 * another tab opened meanwhile, the token is cleared on both sides. In the other the server
 * refuses the logout, and the user stays signed in.
 */
package com.mivilia.hgr.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivilia.hgr.AboutActivity;
import com.mivilia.hgr.AccountSettingActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.HowItWorksActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TermsConditionsActivity;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.WelcomeActivity;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.EBLocation;
import com.mivilia.hgr.server.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives the QR bitmap real pixels, which the decoder in qrCode needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreFragmentTest {

    private AppPrefs mPrefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void moreTabShowsTheUserOpensItsRowsAndLogsOut() throws Exception {
        HomeActivity home = moreTab();
        assertEquals("ann", text(home, R.id.username));
        assertEquals("Tokyo, Japan", text(home, R.id.location));
        EventBus.getDefault().post(new EBLocation("Jakarta", "Indonesia"));
        // A location posted on the EventBus replaces the stored one on screen without reopening
        // the tab.
        assertEquals("Jakarta, Indonesia", text(home, R.id.location));

        mPrefs.setInitSteps(4000);
        mPrefs.setCurrentSteps(5200);
        JsonObject qr = qrCode(home);
        assertEquals("1", qr.get("id").getAsString());
        assertEquals("ann", qr.get("name").getAsString());
        assertEquals("Jakarta, Indonesia", qr.get("location").getAsString());
        // Steps in the code are current minus initial steps: 5200 − 4000 = 1200.
        assertEquals(1200, qr.get("steps").getAsInt());

        Class<?>[] opened = {AccountSettingActivity.class, AboutActivity.class, HowItWorksActivity.class,
                TermsConditionsActivity.class};
        int[] rows = {R.id.account_setting, R.id.about, R.id.how_it_works, R.id.tcs};
        Intent terms = null;
        // Each row must open its own activity; the last, the terms row, leaves its intent in terms
        // for the check below.
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            terms = shadowOf(home).getNextStartedActivity();
            assertEquals(opened[i].getName(), terms.getComponent().getClassName());
        }
        TermsConditionsActivity tcs = Robolectric.buildActivity(TermsConditionsActivity.class, terms).setup().get();
        String url = shadowOf((WebView) tcs.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(WebApi.getTermsUrl(), url);
        // Opens the terms URL over HTTPS and expects a 200 answer, so the page the web view loads
        // exists on the server.
        assertEquals(200, ((HttpsURLConnection) new URL(url).openConnection()).getResponseCode());

        // Logged out, also when another tab is open by the time the server answers.
        String token = mPrefs.getAuthToken();
        home.findViewById(R.id.logout).performClick();
        // Switching tab before the server answers checks that the logout still completes once the
        // More tab is no longer shown.
        home.findViewById(R.id.tab_events).performClick();
        TestSupport.waitFor(home::isFinishing);
        assertNull(mPrefs.getAuthToken());
        // The server side must have dropped the token as well as the app.
        assertFalse(StubServer.state().get("accessTokens").toString().contains(token));
        Intent welcome = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // CLEAR_TOP takes the user back to the welcome screen rather than leaving older activities
        // on the stack.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void displayNameWinsAndARefusedLogoutKeepsTheUser() throws Exception {
        mPrefs.setDisplayName("Night Owl");
        HomeActivity home = moreTab();
        assertEquals("Night Owl", text(home, R.id.username));
        assertEquals("Night Owl", qrCode(home).get("name").getAsString());
        // With neither a name nor a user stored, the code has no name.
        mPrefs.setDisplayName(null);
        mPrefs.setUser(null);
        // With neither a display name nor a user stored, the JSON in the code carries no name key
        // at all.
        assertFalse(qrCode(home).has("name"));

        // A token the server does not know makes it refuse the logout.
        mPrefs.setAuthToken("expired");
        home.findViewById(R.id.logout).performClick();
        long until = System.currentTimeMillis() + 1500;
        // Nothing signals a refused logout, so the test waits 1.5 s for the answer before checking
        // nothing changed.
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(home.isFinishing());
        // The server's refusal text is shown to the user as a toast.
        assertEquals("could not find accessToken", ShadowToast.getTextOfLatestToast());
        assertEquals("expired", mPrefs.getAuthToken());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** From the app's start, signed in as ann with a location stored just now, to the More tab. */
    private HomeActivity moreTab() throws Exception {
        TestSupport.signIn("ann@example.com", "secret1");
        mPrefs.setMyLocation("Tokyo, Japan");
        // A location update stamped now is meant to make the tab show the stored location rather
        // than look for a new one.
        mPrefs.setLastLocationUpdate(System.currentTimeMillis());
        HomeActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.tab_more).performClick();
        // Idling the main looper lets the tab switch and the fragment's views settle before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Clicks the QR row and reads the dialog's image back. */
    private JsonObject qrCode(HomeActivity home) throws Exception {
        home.findViewById(R.id.qrcode).performClick();
        // Runs the pending transaction so the dialog fragment is attached and findable by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeDialogFragment dialog = (QRCodeDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("qrcode_dialog");
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.getView().findViewById(R.id.qr_code))
                .getDrawable()).getBitmap();
        // Dismissed once the bitmap is held, so a later call shows a fresh dialog with the current
        // data.
        dialog.dismiss();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the bitmap's ARGB pixels row by row, the layout RGBLuminanceSource reads.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
