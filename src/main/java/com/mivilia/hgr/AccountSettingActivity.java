/*
 * Shows the signed-in user's name, email and location from stored preferences. For accounts
 * without a display name it also lets the user change the password. Saving first checks the old
 * password by logging in with the stored email, and only on success sends the new password for the
 * stored user id. A progress dialog stays up across both network calls, and every outcome
 * dismisses it.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.AuthResponse;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountSettingActivity extends AppCompatActivity {
    private AppPrefs mPrefs;
    /**
     * The password fields are assigned only when the change-password block is shown and stay null
     * otherwise; the save listener that reads them exists only in that same branch.
     */
    private EditText etOldPass;
    private EditText etNewPass;
    private EditText etRetypePass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        customizeActionBar();

        mPrefs = AppPrefs.get(this);

        TextView tvName = (TextView)findViewById(R.id.user_name);
        // The display name wins over the username when present, and the same null check decides
        // below whether password changing is offered.
        if (mPrefs.getDisplayName() != null)
            tvName.setText(mPrefs.getDisplayName());
        else
            tvName.setText(mPrefs.getUser().getUsername());
        EditText etEmail = (EditText)findViewById(R.id.user_email);
        etEmail.setText(mPrefs.getUser().getEmail());
        EditText etLocation = (EditText)findViewById(R.id.user_location);
        etLocation.setText(mPrefs.getMyLocation());

        // password can only be changed when no display name is set
        if (mPrefs.getDisplayName() != null)
            findViewById(R.id.change_password_block).setVisibility(View.GONE);
        else {
            etOldPass = (EditText)findViewById(R.id.et_old_password);
            etNewPass = (EditText)findViewById(R.id.et_new_password);
            etRetypePass = (EditText)findViewById(R.id.et_retype_password);

            // Save does nothing unless the new password equals the retyped one, and a mismatch
            // shows no message.
            Button btnSave = (Button)findViewById(R.id.save_button);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldp = etOldPass.getText().toString();
                    String newp = etNewPass.getText().toString();
                    String retypep = etRetypePass.getText().toString();

                    if (oldp != null && newp != null) {
                        // Matching passwords, including two empty ones, show the progress dialog
                        // and start the two-step change.
                        if (newp.equals(retypep)) {
                            DialogUtil.showProgressDialog(AccountSettingActivity.this);
                            changePassword(oldp, newp);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the up arrow enabled in customizeActionBar, closes the screen and reports the
        // event as handled; other items go to the default handling.
        boolean ret = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        }
        else
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any view is inflated, is what lets the font
        // library act on this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // ---------- private methods ---------- //

    /**
     * Change default action bar to custom action bar
     */
    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);    // set action bar customizable
            actionBar.setDisplayShowTitleEnabled(false);    // disable title display by default
            // inflate custom layout
            actionBar.setCustomView(R.layout.actionbar_with_title);

            // update text
            TextView title = (TextView)findViewById(R.id.action_bar_title);
            // findViewById can reach this view because setCustomView has already inflated the
            // custom layout into the action bar; none of this runs when there is no action bar.
            title.setText(R.string.title_activity_account_setting);
        }
    }

    /**
     * Before change password, try an auth first
     */
    private void changePassword(final String oldpass, final String newpass) {
        // Logging in with the stored email and the typed old password serves as the old-password
        // check. The change request is only sent from its success callback, so a wrong old
        // password never reaches it.
        WebApi.loginWithEmail(mPrefs.getUser().getEmail(), oldpass,
                new WebApi.SuccessCallback<AuthResponse>() {
                    @Override
                    public void onSuccess(AuthResponse result) {
                        // The change request uses the stored user id rather than the email, and
                        // its failure is reported separately from a failed login.
                        WebApi.changePassword(mPrefs.getUserId(), newpass,
                                new WebApi.SuccessCallback<JsonObject>() {
                                    @Override
                                    public void onSuccess(JsonObject result) {
                                        Utils.toast(AccountSettingActivity.this, "password changed!");
                                        // The progress dialog is dismissed in every callback, for
                                        // success or failure of either call, so it never outlives
                                        // the request chain.
                                        DialogUtil.dismissProgressDialog();
                                        etOldPass.setText("");
                                        etNewPass.setText("");
                                        etRetypePass.setText("");
                                    }
                                },
                                new WebApi.ErrorCallback() {
                                    @Override
                                    public void onFail(String code, String message) {
                                        Utils.toast(AccountSettingActivity.this, "change password failed!");
                                        DialogUtil.dismissProgressDialog();
                                    }
                                });
                    }
                },
                new WebApi.ErrorCallback() {
                    @Override
                    public void onFail(String code, String message) {
                        // Any login failure, whatever its code or message, is shown to the user as
                        // a password mismatch.
                        Utils.toast(AccountSettingActivity.this, "password not match!");
                        DialogUtil.dismissProgressDialog();
                    }
                });
    }
}
