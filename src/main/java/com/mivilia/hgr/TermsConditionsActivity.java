/*
 * Shows the terms and conditions page in a WebView with JavaScript enabled, loading the URL from
 * WebApi.getTermsUrl once in onCreate. The WebView's chrome client passes load progress on to the
 * window progress feature. The action bar's up button closes the screen, and WelcomeActivity opens
 * it from the age check's terms text.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivilia.hgr.server.WebApi;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TermsConditionsActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView; the progress calls below depend on it.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        customizeActionBar();
        setContentView(R.layout.activity_terms_conditions);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress);
            }
        });

        String url = WebApi.getTermsUrl();
        mWebView.loadUrl(url);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that inflated views get the library's custom
        // font handling.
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
        // The custom title is installed only when the theme supplies an action bar; the title
        // lookup below depends on the custom view set just above.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
            TextView tvTitle = (TextView) findViewById(R.id.action_bar_title);
            tvTitle.setText(R.string.title_activity_terms_conditions);
        }
    }
}
