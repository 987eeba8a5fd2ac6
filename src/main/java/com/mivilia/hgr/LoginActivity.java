/*
 * Reads the two fields on the button press, checks them, shows a progress dialog and then chains
 * two WebApi calls. The success callback of loginWithEmail stores the token and the user id in
 * AppPrefs, then calls getUser. The success callback of getUser stores the User, sets the result
 * and finishes. The progress dialog stays up across both calls. It is dismissed in each failure
 * callback and in the final success, so every path closes it.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.AuthResponse;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Logs in with email and password, stores the token and user id, fetches the user, and then
 * returns RESULT_OK. A failed log-in shows the server's reason and stores nothing.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        customizeActionBar();

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();

                // Like registration, invalid input shows no message.
                if (Utils.notEmpty(email) && Utils.notEmpty(password) && Utils.isValidEmail(email)) {
                    // Shown before the request goes out and dismissed only in the callbacks of
                    // login and getUser, so any new path through them must dismiss it too.
                    DialogUtil.showProgressDialog(LoginActivity.this);
                    login(email, password);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in customizeActionBar closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();

        // Null when the theme gives no action bar; the screen then has no up arrow and no custom
        // title.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Must come before the lookup below, since action_bar_title is inflated from this
            // layout.
            actionBar.setCustomView(R.layout.actionbar_with_title);
            ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_activity_login);
        }
    }

    private void login(String email, String password) {
        WebApi.loginWithEmail(email, password, new WebApi.SuccessCallback<AuthResponse>() {
            @Override
            public void onSuccess(AuthResponse result) {
                AppPrefs prefs = AppPrefs.get(LoginActivity.this);
                // The response's own id is what is kept as the auth token.
                prefs.setAuthToken(result.getId());
                prefs.setUserId(result.getUserId());
                // The progress dialog stays up here; getUser dismisses it on both of its outcomes.
                getUser(result.getUserId());
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String message) {
                // The fields keep their text, so the user can correct it and press the button
                // again.
                DialogUtil.dismissProgressDialog();
                Utils.toast(LoginActivity.this, message);
            }
        });
    }

    /**
     * On failure the activity stays open with no result.
     */
    private void getUser(String userId) {
        WebApi.getUser(userId, new WebApi.SuccessCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // RESULT_OK is set only on this path, after the User is stored in AppPrefs.
                DialogUtil.dismissProgressDialog();
                AppPrefs.get(LoginActivity.this).setUser(result);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String message) {
                DialogUtil.dismissProgressDialog();
                Utils.toast(LoginActivity.this, message);
            }
        });
    }
}
