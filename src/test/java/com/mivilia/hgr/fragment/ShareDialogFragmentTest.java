/*
 * Drives the photo editor under Robolectric up to its share dialog, then checks what each share
 * option does. share() builds a JPEG, opens PhotoEditActivity on it, presses done, waits for
 * share_dialog and keeps the saved file in mFile. select() clicks an option's view, and shown()
 * looks up a fragment by tag. All three rely on mEdit, so share() must run first in every test.
 * Results are read back from StubServer.state(), from toasts and from the intents recorded by the
 * shadow activity.
 */
package com.mivilia.hgr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivilia.hgr.PathOAuthActivity;
import com.mivilia.hgr.PhotoEditActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.server.PathShareRequest;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.widget.ShareOptionView.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the saved photo from the photo editor's share dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogFragmentTest {
    /**
     * Set by share(). select() and shown() use its fragment manager, so they fail with a null
     * pointer until share() has run.
     */
    private PhotoEditActivity mEdit;
    /**
     * The photo as saved by the editor. The assertions compare names, lengths and bytes against
     * it.
     */
    private File mFile;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Path without a token: sign in on its page, then the Path dialog posts photo and caption. */
    @Test
    public void pathSignInAndShare() throws Exception {
        share();
        select(Option.PATH);
        // No token is stored, so choosing the option starts the sign-in activity instead of
        // showing share_to_path. The same intent is handed back to receiveResult below, so the
        // result matches this request.
        Intent signIn = shadowOf(mEdit).getNextStartedActivity();
        PathOAuthActivity oauth = Robolectric.buildActivity(PathOAuthActivity.class, signIn).setup().get();
        WebView web = (WebView) oauth.findViewById(R.id.webView);
        // The engine's part: load the page (the server signs in and redirects), report it loaded.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Robolectric's WebView loads nothing, so the test opens the URL itself. HttpURLConnection
        // follows redirects, so 200 is the answer of the page at the end.
        assertEquals(200, page.getResponseCode());
        // The URL after redirects is passed, not the one first loaded, as a real engine would
        // report it.
        shadowOf(web).getWebViewClient().onPageFinished(web, page.getURL().toString());
        // The result code and intent are only final once the activity is finishing, so they are
        // read after this wait.
        TestSupport.waitFor(oauth::isFinishing);
        // Robolectric does not route a finished activity's result to its caller, so the test
        // delivers it by hand.
        shadowOf(mEdit).receiveResult(signIn, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());

        View path = shown("share_to_path").getView();
        ((EditText) path.findViewById(R.id.editText)).setText("At the club");
        path.findViewById(R.id.btn_share).performClick();
        // Posting runs off the main thread. The success toast marks its end.
        TestSupport.waitFor(() -> "Share to Path Success!".equals(ShadowToast.getTextOfLatestToast()));
        // The last entry is the one just posted, so moments from earlier posts don't matter.
        JsonArray moments = StubServer.state().getAsJsonArray("moments");
        JsonObject moment = moments.get(moments.size() - 1).getAsJsonObject();
        assertEquals(mFile.getName(), moment.get("image").getAsString());
        // A size equal to the file length shows the whole file was sent.
        assertEquals(mFile.length(), moment.get("size").getAsLong());
        // data is the caption as JSON text held in a string, not a nested object.
        assertEquals("{\"caption\":\"At the club\"}", moment.get("data").getAsString());
        // The token saved by the sign-in is the one the post carries.
        assertEquals(AppPrefs.get(mEdit).getPathToken(), moment.get("token").getAsString());

        // PathShareRequest posts the same, whole.
        JsonObject[] posted = new JsonObject[1];
        // The request class is called directly with the same token and file. A different caption
        // keeps its moment apart from the one above.
        new PathShareRequest("https://partner.path.com/1/moment/photo", AppPrefs.get(mEdit).getPathToken(), mFile,
                "{\"caption\":\"Again\"}", new PathShareRequest.ResponseListener() {
            @Override
            public void onSuccess(JsonObject response) {
                // The one-element array lets the listener hand the moment back to the test thread,
                // which waits on it.
                posted[0] = response.getAsJsonObject("moment");
            }

            @Override
            public void onError(String jsonResponse) {
            }
        }).execute();
        TestSupport.waitFor(() -> posted[0] != null);
        assertEquals(mFile.length(), posted[0].get("size").getAsLong());
        assertEquals("{\"caption\":\"Again\"}", posted[0].get("data").getAsString());
    }

    /**
     * Facebook, Twitter, Instagram: an alert while their app is missing, the photo handed to it
     * once installed. More: the system chooser. No current event: no "send to orb".
     */
    @Test
    public void platformApps() throws Exception {
        share();
        // No current event is set in this test, so the button stays hidden.
        assertEquals(View.GONE, shown("share_dialog").getView().findViewById(R.id.btn_send_to_orb).getVisibility());
        // Each row holds the Option name, the package the send intent must target, and the alert
        // expected while that package is missing.
        String[][] platforms = {{"FACEBOOK", "com.facebook.katana", "Facebook App not found!"},
                {"TWITTER", "com.twitter.android", "Twitter App not  found!"},
                {"INSTAGRAM", "com.instagram.android", "Instagram App not found!"}};
        for (String[] platform : platforms) {
            select(Option.valueOf(platform[0]));
            // With the package absent, the option shows alert_dialog and starts nothing, as the
            // next check confirms.
            DialogFragment alert = (DialogFragment) shown("alert_dialog");
            assertEquals(platform[2], alert.getArguments().getString("message"));
            alert.dismiss();
            assertNull(shadowOf(mEdit).getNextStartedActivity());

            PackageInfo app = new PackageInfo();
            app.packageName = platform[1];
            // Installed in the shadow package manager, the package lets the same option start an
            // intent aimed at it.
            shadowOf(mEdit.getPackageManager()).installPackage(app);
            select(Option.valueOf(platform[0]));
            Intent send = shadowOf(mEdit).getNextStartedActivity();
            assertEquals(platform[1], send.getPackage());
            assertEquals(Uri.fromFile(mFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        select(Option.MORE);
        // MORE starts a chooser, and the ACTION_SEND intent sits inside it under EXTRA_INTENT.
        Intent send = shadowOf(mEdit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(mFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * With a Path token its dialog opens at once. With a current event, "send to orb" uploads the
     * photo, byte for byte, as the user's picture of that event.
     */
    @Test
    public void pathTokenAndSendToOrb() throws Exception {
        // These values are set before share(), so the editor built there finds a token, user 2 and
        // a current event.
        AppPrefs prefs = AppPrefs.get(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.setPathToken("token-from-before");
        prefs.setUserId("2");
        // Fetches event 3 from StubServer and stores it as current. The error callback ignores
        // failures, so a failed fetch shows as the wait below never ending.
        WebApi.getEvent("3", prefs::setCurrentEvent, (code, message) -> { });
        TestSupport.waitFor(() -> prefs.getCurrentEvent() != null);
        share();
        // Path's sign-in answering before any share on this dialog, as after a recreation.
        shown("share_dialog").onActivityResult(ShareDialogFragment.REQUEST_PATH_OAUTH, Activity.RESULT_OK,
                new Intent().putExtra("extra_file", mFile.getPath()));
        ((DialogFragment) shown("share_to_path")).dismiss();
        // With a token stored, the option opens share_to_path at once and starts no sign-in.
        select(Option.PATH);
        assertNull(shadowOf(mEdit).getNextStartedActivity());
        ((DialogFragment) shown("share_to_path")).dismiss();

        // The button is shown now because a current event is set.
        shown("share_dialog").getView().findViewById(R.id.btn_send_to_orb).performClick();
        // The image_sent dialog appears once the upload is done.
        TestSupport.waitFor(() -> shown("image_sent") instanceof ImageSentDialogFragment);
        JsonArray pictures = StubServer.state().getAsJsonArray("eventPictures");
        JsonObject picture = pictures.get(pictures.size() - 1).getAsJsonObject();
        assertEquals("3", picture.get("eventId").getAsString());
        assertEquals("2", picture.get("userId").getAsString());
        // original holds a path on the server, so the test adds the host to fetch the stored file.
        String url = "https://cms.example" + picture.getAsJsonObject("picture").get("original").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            // Equal arrays mean the upload kept the photo byte for byte.
            assertArrayEquals(Files.readAllBytes(mFile.toPath()), in.readAllBytes());
        }
    }

    /** The photo editor on a photo, done pressed: the photo saved and the share dialog shown. */
    private void share() throws Exception {
        // A 200x200 single-colour bitmap, compressed at JPEG quality 90. Its bytes are put in the
        // static field before the activity is built.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        PhotoEditActivity.sImageData = out.toByteArray();
        mEdit = Robolectric.buildActivity(PhotoEditActivity.class).setup().get();
        // Done saves the photo and shows share_dialog, which appears only after pending work runs,
        // hence the wait.
        mEdit.findViewById(R.id.action_bar_done).performClick();
        TestSupport.waitFor(() -> shown("share_dialog") != null);
        // Takes the first entry listFiles returns. With several files there, the pick depends on
        // listing order.
        mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PhotoEdits").listFiles()[0];
    }

    private void select(Option option) {
        ViewGroup options = (ViewGroup) shown("share_dialog").getView().findViewById(R.id.options_container);
        // The container's children must follow Option's declaration order, since the child index
        // is the ordinal: the option with ordinal 2 is the third child.
        options.getChildAt(option.ordinal()).performClick();
    }

    private Fragment shown(String tag) {
        // Runs pending commits so a dialog just shown can be found by tag. Without this,
        // findFragmentByTag can still return null.
        mEdit.getSupportFragmentManager().executePendingTransactions();
        return mEdit.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
