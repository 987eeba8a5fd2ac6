/*
 * Runs an OAuth2 authorization-code login in a WebView and gives back the file it was started
 * with. It loads the authorization page with the app's client id, checks the URL of each finished
 * page for a code parameter, and exchanges that code for an access token through WebApi. On
 * success the token is saved in AppPrefs and the activity finishes with RESULT_OK and the same
 * EXTRA_FILE extra it was started with. The window progress bar shows page loading.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.JsonUtils;
import com.mivilia.hgr.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PathOAuthActivity extends AppCompatActivity {

    private WebView mWebView;

    private String mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        customizeActionBar();

        setContentView(R.layout.activity_path_oauth);

        // Not read here, only handed back in the result. If the extra is absent, the result
        // carries null.
        mFile = getIntent().getStringExtra(Constants.EXTRA_FILE);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0-100, the window progress bar expects 0-10000
                // and hides itself once it reaches 10000
                activity.setProgress(progress * 100);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            // Checks every finished page, including the redirect that carries the code, so the
            // exchange starts as soon as such a URL loads.
            public void onPageFinished(WebView view, String url) {
                // What follows the last "code=", up to the next parameter, becomes the code. For
                // example, "...?code=abc&state=x" gives "abc".
                if (url.contains("code=")) {
                    int codeStart = url.lastIndexOf("code=") + 5;
                    String code = url.substring(codeStart).split("&")[0];
                    getAccessToken(code);
                }
            }

            // Load errors are only logged, and the WebView keeps whatever it is showing.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(App.TAG, errorCode + " > " + description);
            }
        });
        String url = "https://partner.path.com/oauth2/authenticate?response_type=code&client_id=" + getString(R.string.path_app_id);
        mWebView.loadUrl(url);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;

        switch (item.getItemId()) {
            // Up finishes without calling setResult, so the caller gets RESULT_CANCELED.
            case android.R.id.home:
                finish();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }

        return ok;
    }

    /**
     * The title is drawn by the custom action bar layout, and the built-in title is hidden.
     * findViewById can reach action_bar_title once the custom view is set.
     */
    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
            ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.path_login);
        }
    }

    /**
     * Sends the code, the client id and the client secret, both taken from string resources, to
     * WebApi, which reports back through the two callbacks.
     */
    private void getAccessToken(String code) {
        String clientId = getString(R.string.path_app_id);
        String clientSecret = getString(R.string.path_app_secret);
        WebApi.getPathAccessToken(code, clientId, clientSecret, new WebApi.SuccessCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                String accessToken = JsonUtils.getString(result, "access_token");
                // With no access_token, or on failure (its message is shown), the activity stays
                // open and no result is set.
                if (accessToken != null) {
                    AppPrefs.get(PathOAuthActivity.this).setPathToken(accessToken);
                    Intent data = new Intent();
                    data.putExtra(Constants.EXTRA_FILE, mFile);
                    PathOAuthActivity.this.setResult(Activity.RESULT_OK, data);
                    PathOAuthActivity.this.finish();
                }
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String message) {
                Utils.toast(PathOAuthActivity.this, message);
            }
        });
    }

}
