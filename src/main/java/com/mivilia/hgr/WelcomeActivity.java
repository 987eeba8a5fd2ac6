/*
 * Launch screen that loads the startup data and then routes the user. It fetches the event list,
 * refreshes the stored user when a token and user id exist, and asks for a location when the last
 * update is older than Constants.HOUR. SafeHandler polls checkLoading once a second until the
 * events are ready or the wait limit passes. With no token, checkLoading shows the age check and
 * then the login choices; with a token, it opens how-it-works on first launch and the home screen
 * otherwise. onActivityResult moves the flow on as each child screen returns, using mReady, mPrefs
 * and the handler's counter as shared state.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.EBLocation;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.fragment.AlertDialogFragment;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.LocationHelper;
import com.mivilia.hgr.util.Utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WelcomeActivity extends AppCompatActivity {
    public static final int REQUEST_SHOW_ABOUT = 1;
    public static final int REQUEST_SHOW_HOWITWORKS = 2;
    /**
     * One code serves every sign-in screen, so any of them returning RESULT_OK resumes routing.
     */
    public static final int REQUEST_LOGIN = 3;
    
    /**
     * Message code for the poll; the same value 0 is also used as the request code for the country
     * list, and onActivityResult tests it in that role.
     */
    private static final int MSG_CHECK_LOADING = 0;

    private static final int MIN_WAITING_TIME = 2000;
    /**
     * Milliseconds; divided by 1000 it gives the number of one-second checks allowed before
     * routing is forced, here 5.
     */
    private static final int MAX_WAITING_TIME = 5000;

    private AppPrefs mPrefs;
    /**
     * Set only by the events success callback; a failed or slow request leaves it false, and
     * routing then waits for the forced check.
     */
    private boolean mReady = false;
    private SafeHandler mHandler = new SafeHandler(this);

    /**
     * Holds the activity weakly so that queued delayed messages do not keep a destroyed activity
     * alive; once the reference is cleared, a message does nothing.
     */
    private static class SafeHandler extends Handler {
        private final WeakReference<WelcomeActivity> mActivity;
        /**
         * Counts handled check messages and is never reset, so it keeps counting when polling
         * restarts later from onActivityResult.
         */
        private int timeSpent = 0;

        SafeHandler(WelcomeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_LOADING) {
                // Trace: checks arrive at about 1 s, 2 s and so on, with timeSpent 1, 2 and so on.
                // If the events load at 2.5 s, the third check sees mReady and routes. If they
                // never load, the sixth check (timeSpent 6 > 5) forces routing at about 6 s.
                timeSpent++;
                WelcomeActivity activity = mActivity.get();
                if (activity != null) {
                    // one check per second; force finish once the maximum wait is exceeded
                    if (timeSpent > MAX_WAITING_TIME / 1000) {
                        activity.checkLoading(true);
                    } else {
                        activity.checkLoading(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mPrefs = AppPrefs.get(this);
        // Registering here lets onEvent receive EBLocation events while the screen exists;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);

        initLoading();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops pending check messages so that no routing runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the about screen moves from the age check to the login choices; any
        // other result leaves the age check shown.
        if (requestCode == WelcomeActivity.REQUEST_SHOW_ABOUT) {
            if (resultCode == RESULT_OK) {
                showLoginButtons();
            }
        } else if (requestCode == WelcomeActivity.MSG_CHECK_LOADING) {
            // Return from the country list, whatever its result. The button shows the saved
            // country by looking up a string resource named after the stored country key, or the
            // prompt text if none is saved.
            Button btnCountry = (Button) findViewById(R.id.btn_select_your_country);
            String country = AppPrefs.get(getApplicationContext()).getSelectedCountry();
            if (country != null) {
                btnCountry.setText(getResources().getIdentifier(country, "string",
                        getPackageName()));
            } else {
                btnCountry.setText(R.string.select_your_country);
            }
        } else if (requestCode == WelcomeActivity.REQUEST_SHOW_HOWITWORKS) {
            // Any result from how-it-works clears the first-launch flag. The next routing pass
            // therefore goes home, or keeps polling if the events are not ready.
            mPrefs.setFirstLaunch(false);
            checkLoading(false);
        } else if (requestCode == WelcomeActivity.REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                // After a sign-in a token is stored, so checkLoading skips the age check and
                // continues to how-it-works or home.
                checkLoading(false);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * EventBus calls this for each posted EBLocation while the screen is registered; the event's
     * string form is what gets saved as the location.
     */
    public void onEvent(EBLocation event) {
        Log.d(App.TAG, event.toString());
        mPrefs.setMyLocation(event.toString());
    }

    private void initLoading() {
        // On success, the fetch time is saved, and the events are sorted by their natural order
        // before App.setEvents shares them. A failure only shows a toast, and mReady stays false.
        WebApi.getAllEvents(App.getLocale(), new WebApi.SuccessCallback<Event[]>() {
            @Override
            public void onSuccess(Event[] result) {
                mPrefs.setLastEventsUpdate(System.currentTimeMillis());
                Arrays.sort(result);
                App.setEvents(result);
                mReady = true;
            }
        }, new WebApi.ErrorCallback() {

            @Override
            public void onFail(String code, String message) {
                Utils.toast(WelcomeActivity.this, "Get event list failed, try again!");
            }
        });

        // get user info
        if (mPrefs.getAuthToken() != null && mPrefs.getUserId() != null) {
            // Refreshes the stored user only when both a token and a user id exist; on failure
            // nothing is written, so the previously stored user remains.
            WebApi.getUser(mPrefs.getUserId(), new WebApi.SuccessCallback<User>() {
                @Override
                public void onSuccess(User result) {
                    mPrefs.setUser(result);
                }
            }, new WebApi.ErrorCallback() {
                @Override
                public void onFail(String code, String message) {
                }
            });
        }

        // check last update location
        if (System.currentTimeMillis() - mPrefs.getLastLocationUpdate() > Constants.HOUR) {
            LocationHelper.get(getApplicationContext()).getLocationOneTime();
        }
        // Starts the one-second polling; checkLoading posts the message again each time it has to
        // keep waiting.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOADING, 1000);
    }

    private void checkLoading(boolean forceFinish) {
        // forceFinish routes even if the events never arrived. The age check and how-it-works
        // branches post no further message, so polling stops until onActivityResult calls back in.
        if (mReady || forceFinish) {
            if (mPrefs.getAuthToken() == null) {
                showAgeVerification();
            } else if (mPrefs.isFirstLaunch()) {
                Intent intent = new Intent(this, HowItWorksActivity.class);
                startActivityForResult(intent, REQUEST_SHOW_HOWITWORKS);
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing here means that pressing back on the home screen does not return to
                // the welcome screen.
                finish();
            }
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOADING, 1000);
        }
    }

    private void showAgeVerification() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_logo);
            actionBar.show();
        }
        // Swaps the logo for the age check block; the action bar, hidden in onCreate, is shown
        // here with the logo layout.
        findViewById(R.id.logo).setVisibility(View.GONE);
        findViewById(R.id.age_verification_block).setVisibility(View.VISIBLE);

        TextView tvTC = (TextView) findViewById(R.id.t_and_c_text);
        // The terms text is HTML from resources, and a tap anywhere on the view opens the terms
        // screen.
        tvTC.setText(Html.fromHtml(getString(R.string.t_and_c)),
                TextView.BufferType.SPANNABLE);
        tvTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, TermsConditionsActivity.class));
            }
        });

        Calendar now = Calendar.getInstance();
        final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
        // The picker starts at today's date (Calendar months are zero-based, as DatePicker
        // expects), so submitting without changing it fails the age test.
        datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));

        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The age limit depends on the country, so one must be saved first; after the
                // alert, the country list opens with request code 0.
                if (mPrefs.getSelectedCountry() == null) {
                    DialogUtil.showAlert(WelcomeActivity.this,
                            getString(R.string.must_select_country),
                            new AlertDialogFragment.Listener() {
                        @Override
                        public void onOK() {
                            startActivityForResult(new Intent(WelcomeActivity.this,
                                    CountryListActivity.class), MSG_CHECK_LOADING);
                        }
                    });
                    return;
                }
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();

                // Example with limit 18: atLeast is the current moment with its year moved back
                // 18. Someone turning 18 today passes, because the birthday is at midnight while
                // atLeast keeps the current time of day; a birthday one day later fails.
                GregorianCalendar birthday = new GregorianCalendar(year, month, day);
                Calendar atLeast = Calendar.getInstance();
                int legal = getDrinkingLimit();
                atLeast.roll(Calendar.YEAR, -1 * legal);
                if (birthday.before(atLeast)) {
                    Intent intent = new Intent(WelcomeActivity.this, AboutActivity.class);
                    startActivityForResult(intent, REQUEST_SHOW_ABOUT);
                } else {
                    // show error
                    DialogUtil.showAlert(WelcomeActivity.this, String.format(getString(R.string.older_than_18), String.valueOf(legal)));
                }
            }
        });

        // Opens the country list with request code 0, the same path the alert takes.
        Button btnSelectCountry = (Button) findViewById(R.id.btn_select_your_country);
        btnSelectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(WelcomeActivity.this,
                        CountryListActivity.class), MSG_CHECK_LOADING);
            }
        });
    }

    /**
     * Age limit for the saved country key: "japan" gives 20, "indonesia" gives 21, and anything
     * else, including no country, gives 18.
     */
    private int getDrinkingLimit() {
        String country = AppPrefs.get(getApplicationContext()).getSelectedCountry();
        if ("japan".equals(country)) {
            return 20;
        }
        if ("indonesia".equals(country)) {
            return 21;
        }
        return 18;
    }

    private void showLoginButtons() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        findViewById(R.id.age_verification_block).setVisibility(View.GONE);
        findViewById(R.id.login_block).setVisibility(View.VISIBLE);

        TextView link = (TextView) findViewById(R.id.link_login);
        Spanned text = Html.fromHtml(getResources().getString(R.string.have_an_account_login));
        link.setText(text);

        // One listener serves all the buttons by switching on the view id. Each web provider opens
        // WebLoginActivity with its own WebApi auth URL, and every choice uses REQUEST_LOGIN.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_login_with_email:
                        Intent registerIntent = new Intent(WelcomeActivity.this,
                                RegisterActivity.class);
                        startActivityForResult(registerIntent, REQUEST_LOGIN);
                        break;
                    case R.id.btn_login_with_facebook:
                        Intent facebookIntent = new Intent(WelcomeActivity.this,
                                WebLoginActivity.class);
                        facebookIntent.putExtra(WebLoginActivity.WEB_LOGIN_URL,
                                WebApi.getFacebookAuthUrl());
                        startActivityForResult(facebookIntent, REQUEST_LOGIN);
                        break;
                    case R.id.btn_login_with_twitter:
                        Intent twitterIntent = new Intent(WelcomeActivity.this,
                                WebLoginActivity.class);
                        twitterIntent.putExtra(WebLoginActivity.WEB_LOGIN_URL,
                                WebApi.getTwitterAuthUrl());
                        startActivityForResult(twitterIntent, REQUEST_LOGIN);
                        break;
                    case R.id.btn_login_with_weibo:
                        Intent weiboIntent = new Intent(WelcomeActivity.this,
                                WebLoginActivity.class);
                        weiboIntent.putExtra(WebLoginActivity.WEB_LOGIN_URL,
                                WebApi.getWeiboAuthUrl());
                        startActivityForResult(weiboIntent, REQUEST_LOGIN);
                        break;
                    case R.id.link_login:
                        Intent loginIntent = new Intent(WelcomeActivity.this,
                                LoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_LOGIN);
                        break;
                }
            }
        };
        findViewById(R.id.btn_login_with_email).setOnClickListener(listener);
        findViewById(R.id.btn_login_with_facebook).setOnClickListener(listener);
        findViewById(R.id.btn_login_with_twitter).setOnClickListener(listener);
        findViewById(R.id.btn_login_with_weibo).setOnClickListener(listener);
        findViewById(R.id.btn_login_with_wechat).setOnClickListener(listener);
        findViewById(R.id.link_login).setOnClickListener(listener);

        // Country key "china" shows only the weibo button among the provider buttons, and any
        // other key shows facebook and twitter; wechat is hidden in both cases. This expects a
        // saved country, which the OK handler requires before the about screen opens.
        if (AppPrefs.get(getApplicationContext()).getSelectedCountry().equals("china")) {
            findViewById(R.id.btn_login_with_facebook).setVisibility(View.GONE);
            findViewById(R.id.btn_login_with_twitter).setVisibility(View.GONE);
            findViewById(R.id.btn_login_with_weibo).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login_with_wechat).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_login_with_facebook).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login_with_twitter).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login_with_weibo).setVisibility(View.GONE);
            findViewById(R.id.btn_login_with_wechat).setVisibility(View.GONE);
        }
    }
}
