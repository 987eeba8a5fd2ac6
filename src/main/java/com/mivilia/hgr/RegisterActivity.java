/*
 * Creates an account from a form and then signs the user in. A tap on the create button goes ahead
 * only if the agreement box is checked and the fields pass validateInputs; otherwise nothing
 * happens and no message is shown. The steps then run as a chain in which each starts from the
 * previous success callback: register, then login, then fetchUser. A progress dialog is shown from
 * the register call until login succeeds or fails. The activity finishes with RESULT_OK once the
 * fetched user is saved, and any failure shows a toast and leaves the form open.
 */
package com.mivilia.hgr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.AuthResponse;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private Button btnCreateAccount;
    private CheckBox cbReadAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        customizeActionBar();

        etUsername = (EditText) findViewById(R.id.et_username);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_password_confirm);
        btnCreateAccount = (Button) findViewById(R.id.btn_create_account);
        cbReadAgree = (CheckBox) findViewById(R.id.read_and_agree);

        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String username = etUsername.getText().toString();
                final String email = etEmail.getText().toString();
                final String password = etPassword.getText().toString();
                String confirmPassword = etConfirmPassword.getText().toString();
                // The agreement box is checked before validation; if it is unchecked, the tap is
                // ignored without any feedback.
                boolean ok = cbReadAgree.isChecked();

                if (ok && validateInputs(username, email, password, confirmPassword)) {
                    DialogUtil.showProgressDialog(RegisterActivity.this);

                    // The User returned by registration is not used. Signing in with the same
                    // email and password supplies the token, and fetchUser supplies the stored
                    // user.
                    WebApi.registerWithEmail(username, email, password, new WebApi.SuccessCallback<User>() {
                        @Override
                        public void onSuccess(User result) {
                            login(email, password);
                        }
                    }, new WebApi.ErrorCallback() {
                        @Override
                        public void onFail(String errorCode, String message) {
                            Utils.toast(RegisterActivity.this, message);
                            // Dismissed so the form can be used again for another try.
                            DialogUtil.dismissProgressDialog();
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;

        switch (item.getItemId()) {
            // Up finishes without a result, so the caller gets RESULT_CANCELED.
            case android.R.id.home:
                finish();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
            ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.title_activity_register);
        }
    }

    /**
     * All four fields must be non-empty, the email must pass Utils.isValidEmail, and the two
     * passwords must match exactly, case included. The username is checked only for being
     * non-empty.
     */
    private boolean validateInputs(String username, String email, String password, String confirmPassword) {
        return Utils.notEmpty(username) && Utils.notEmpty(email) && Utils.notEmpty(password) && Utils.notEmpty(confirmPassword) && Utils.isValidEmail(email) && password.equals(confirmPassword);
    }

    private void login(final String email, final String password) {
        WebApi.loginWithEmail(email, password, new WebApi.SuccessCallback<AuthResponse>() {
            @Override
            public void onSuccess(AuthResponse result) {
                // Dismissed before fetchUser runs, so the user fetch runs without a progress
                // dialog.
                DialogUtil.dismissProgressDialog();

                AppPrefs prefs = AppPrefs.get(RegisterActivity.this);
                // The response id is saved as the auth token, and the user id is saved before
                // fetchUser runs, because fetchUser reads it back from prefs.
                prefs.setAuthToken(result.getId());
                prefs.setUserId(result.getUserId());
                fetchUser();
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String message) {
                // The dialog is dismissed before the toast, so the form is usable again when the
                // message appears.
                DialogUtil.dismissProgressDialog();
                Utils.toast(RegisterActivity.this, message);
            }
        });
    }

    /**
     * Uses the user id saved by login. On failure the message is shown and the activity stays
     * open with no result.
     */
    private void fetchUser() {
        AppPrefs prefs = AppPrefs.get(this);
        WebApi.getUser(prefs.getUserId(), new WebApi.SuccessCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // The user is saved before RESULT_OK, so the caller can read it from AppPrefs as
                // soon as it gets the result.
                AppPrefs.get(RegisterActivity.this).setUser(result);
                RegisterActivity.this.setResult(Activity.RESULT_OK);
                RegisterActivity.this.finish();
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String message) {
                Utils.toast(RegisterActivity.this, message);
            }
        });
    }

}
