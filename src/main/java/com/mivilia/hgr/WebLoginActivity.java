/*
 * Runs a web-based sign-in inside a WebView and reads the session out of the final page. The
 * caller passes the start URL in the WEB_LOGIN_URL extra, and each page start and finish records
 * its host in mPageHost. When a finished page's host matches one of WebApi's auth URLs, injected
 * JavaScript hands the page HTML to the HtmlViewer bridge. checkToken parses a JSON result from it
 * and stores the token, user id and display name in AppPrefs. getUser then fetches the full user
 * and closes the activity.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.JsonUtils;
import com.mivilia.hgr.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WebLoginActivity extends AppCompatActivity {
    /**
     * Intent extra key for the start URL; WelcomeActivity fills it with one of the WebApi auth
     * URLs.
     */
    public static final String WEB_LOGIN_URL = "web_login_url";

    private WebView mWebView;
    /**
     * Written by the WebView client on the main thread and read by checkToken, which WebView calls
     * on its own background thread; volatile lets that thread see the latest host.
     */
    private volatile String mPageHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        customizeActionBar();
        setContentView(R.layout.activity_web_login);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress);
            }
        });
        // Exposes checkToken to page scripts as window.HtmlViewer; this name must match the
        // javascript: URL injected in onPageFinished.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recording the host at page start means a late checkToken call from the previous
                // auth page is rejected once a page on another host begins loading.
                mPageHost = url != null ? Uri.parse(url).getHost() : null;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mPageHost = url != null ? Uri.parse(url).getHost() : null;
                // Only pages served from an auth host are read; the javascript: URL runs inside
                // the page and passes the html element's inner markup to the bridge.
                if (isAuthHost(mPageHost)) {
                    view.loadUrl("javascript:window.HtmlViewer.checkToken" +
                        "(document.getElementsByTagName('html')[0].innerHTML)");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged, and the user sees no message.
                Log.e(App.TAG, errorCode + " > " + description);
            }
        });

        String url = getIntent().getStringExtra(WEB_LOGIN_URL);
        if (url != null && !url.isEmpty()) {
            // A start URL ending in "wechat" gets a fixed mobile user-agent string before loading;
            // every other URL keeps the WebView default.
            if (url.endsWith("wechat")) {
                mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.1.1; zh" +
                        "-cn; Nexus 5 Build/LMY48B) AppleWebKit/533.1 (KHTML, like Gecko)Version/4" +
                        ".0 MQQBrowser/5.4 TBS/025438 Mobile Safari/533.1 MicroMessenger/6.2.2.54_rec" +
                        "1912d.563 NetType/WIFI Language/zh_CN");
            }
            mWebView.loadUrl(url);
        } else {
            // With no URL, nothing is loaded and the activity stays open on a blank WebView.
            Log.w(App.TAG, "extra WEB_LOGIN_URL not set");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
            TextView tvTitle = (TextView) findViewById(R.id.action_bar_title);
            tvTitle.setText(R.string.title_activity_web_login);
        }
    }

    private class MyJavaScriptInterface {
        @JavascriptInterface
        public void checkToken(String html) {
            // The host is checked again because any page script can reach the bridge, and the page
            // may have changed since the call was injected.
            if (html == null || !isAuthHost(mPageHost)) {
                return;
            }
            // the login page embeds the result JSON between "||" markers
            String patternString = ".*\\|\\|(.*)\\|\\|.*";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(html);
            // Because . does not match line breaks, both markers must be on one line. On the first
            // such line, the greedy prefix leaves group 1 as the text between the last two
            // markers; for example, a||x||b||y|| gives y.
            if (matcher.find()) {
                //handle success login
                String strJson = matcher.group(1);
                JsonObject jsonObject = JsonUtils.toJsonObject(strJson);
                String accessToken = JsonUtils.getString(jsonObject, "accessToken");
                String userId = JsonUtils.getString(jsonObject, "userId");
                String displayName = JsonUtils.getString(jsonObject, "displayName");
                // Nothing is stored without an access token; userId and displayName are saved
                // exactly as JsonUtils returned them, with no check of their own.
                if (accessToken != null) {
                    AppPrefs prefs = AppPrefs.get(WebLoginActivity.this);
                    prefs.setAuthToken(accessToken);
                    prefs.setUserId(userId);
                    prefs.setDisplayName(displayName);

                    getUser(userId);
                }
            }
        }
    }

    /**
     * Compares the host case-insensitively with the host of each WebApi auth URL, skipping null
     * ones; a null or empty host never matches, so such a page is never parsed.
     */
    private static boolean isAuthHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String[] authUrls = {WebApi.getFacebookAuthUrl(), WebApi.getTwitterAuthUrl(),
                WebApi.getWeiboAuthUrl()};
        for (String authUrl : authUrls) {
            if (authUrl != null && host.equalsIgnoreCase(Uri.parse(authUrl).getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On success this caches the user and closes with RESULT_OK, which WelcomeActivity treats as a
     * completed login. On failure the message is shown and the activity stays open, with the token
     * already stored.
     */
    private void getUser(String userId) {
        WebApi.getUser(userId, new WebApi.SuccessCallback<User>() {
            @Override
            public void onSuccess(User result) {
                AppPrefs prefs = AppPrefs.get(getApplicationContext());
                prefs.setUser(result);

                setResult(RESULT_OK);
                finish();
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String code, String message) {
                Utils.toast(WebLoginActivity.this, message);
            }
        });
    }
}
