/*
 * Drives the "more" screen inside HomeActivity. onActivityCreated replaces the action bar title
 * with a logo view, fills the name and location labels from AppPrefs and attaches one shared click
 * listener to the rows. Between onStart and onStop the fragment is registered on the default
 * EventBus. Each EBLocation it receives is written to AppPrefs and shown in the location label.
 * The rows open other activities, show a QR code dialog built from stored user data, or log out
 * through WebApi.
 */
package com.mivilia.hgr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.mivilia.hgr.AboutActivity;
import com.mivilia.hgr.AccountSettingActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.HowItWorksActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.TermsConditionsActivity;
import com.mivilia.hgr.WelcomeActivity;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.EBLocation;
import com.mivilia.hgr.domain.User;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.Utils;

import de.greenrobot.event.EventBus;

public class MoreFragment extends Fragment {

    public MoreFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        customizeActionBar();

        AppPrefs prefs = AppPrefs.get(getActivity());
        User user = prefs.getUser();

        // With no stored user, both labels keep their layout defaults. Here the display name is
        // preferred over the username, which is the reverse of the order HotSpotFragment uses.
        if (user != null) {
            TextView username = (TextView) getView().findViewById(R.id.username);

            if (prefs.getDisplayName() != null) {
                username.setText(prefs.getDisplayName());
            } else {
                username.setText(user.getUsername());
            }
            ((TextView) getView().findViewById(R.id.location)).setText(prefs.getMyLocation());
        }

        // One listener serves every row and dispatches on the clicked view's id.
        View.OnClickListener onClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.qrcode:
                        showQRCode();
                        break;
                    case R.id.account_setting:
                        startActivity(new Intent(getActivity(), AccountSettingActivity.class));
                        break;
                    case R.id.about:
                        startActivity(new Intent(getActivity(), AboutActivity.class));
                        break;
                    case R.id.how_it_works:
                        startActivity(new Intent(getActivity(), HowItWorksActivity.class));
                        break;
                    case R.id.tcs:
                        startActivity(new Intent(getActivity(), TermsConditionsActivity.class));
                        break;
                    case R.id.logout:
                        logout();
                        break;
                }
            }
        };
        getView().findViewById(R.id.account_setting).setOnClickListener(onClickListener);
        getView().findViewById(R.id.about).setOnClickListener(onClickListener);
        getView().findViewById(R.id.how_it_works).setOnClickListener(onClickListener);
        getView().findViewById(R.id.preferences).setOnClickListener(onClickListener);
        getView().findViewById(R.id.tcs).setOnClickListener(onClickListener);
        getView().findViewById(R.id.logout).setOnClickListener(onClickListener);
        getView().findViewById(R.id.qrcode).setOnClickListener(onClickListener);

        FlurryAgent.logEvent("more");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means location events reach this
        // fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus delivers posted EBLocation events to this onEvent method by its name and parameter
     * type. The location is saved to prefs even when no view exists, so the next onActivityCreated
     * shows it.
     */
    public void onEvent(EBLocation event) {
        Log.d(App.TAG, event.toString());
        AppPrefs.get(getActivity()).setMyLocation(event.toString());
        // The view can already be gone, or the label can be absent, when an event arrives, so both
        // are checked before setText.
        if(null != getView() && getView().findViewById(R.id.location) != null)
            ((TextView) getView().findViewById(R.id.location)).setText(event.toString());
    }

    private void customizeActionBar() {
        // The cast makes this fragment usable only inside HomeActivity.
        HomeActivity activity = (HomeActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_logo);
        }
    }

    private void showQRCode() {
        AppPrefs prefs = AppPrefs.get(getActivity());

        // The QR payload holds id, name, location and steps. The name is the display name, else
        // the username, and is left out when neither exists. Steps count since the initial
        // reading, so 5200 current minus 3000 initial gives 2200.
        JsonObject obj = new JsonObject();
        obj.addProperty("id",prefs.getUserId());
        if(prefs.getDisplayName() != null) {
            obj.addProperty("name", prefs.getDisplayName());
        } else if (prefs.getUser() != null) {
            obj.addProperty("name", prefs.getUser().getUsername());
        }
        obj.addProperty("location", prefs.getMyLocation());
        obj.addProperty("steps", prefs.getCurrentSteps() - prefs.getInitSteps());

        FragmentManager fm = getFragmentManager();
        QRCodeDialogFragment dialog = QRCodeDialogFragment.newInstance(obj.toString());
        // The tag "qrcode_dialog" identifies the dialog in the fragment manager.
        dialog.show(fm, "qrcode_dialog");
    }

    /**
     * Local prefs are cleared only after the server confirms the logout. Then WelcomeActivity is
     * started with CLEAR_TOP | NEW_TASK and this activity is finished, also when this fragment has
     * left it meanwhile. A refusal shows its message.
     */
    private void logout() {
        // The activity is captured before the asynchronous call because getActivity() inside the
        // callbacks could return null once the fragment is detached.
        final Activity activity = getActivity();
        WebApi.logout(new WebApi.SuccessCallback<JsonObject>(){
            @Override
            public void onSuccess(JsonObject jsonObject) {
                AppPrefs.get(activity).clear();
                Intent intent = new Intent(activity, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }, new WebApi.ErrorCallback(){
            @Override
            public void onFail(String code, String errorMessage) {
                // On failure the prefs are left untouched and no navigation happens, so the user
                // stays signed in on this screen.
                Utils.toast(activity, errorMessage);
            }
        });
    }

}
