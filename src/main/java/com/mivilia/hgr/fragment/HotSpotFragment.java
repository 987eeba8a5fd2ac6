/*
 * Shows one hot spot. Its type picks both the layout and the code that fills that layout.
 * newInstance stores the hot spot as Gson JSON in the fragment arguments, and onCreate reads it
 * back into mHotSpot. onCreateView inflates the layout for the type, and onActivityCreated then
 * fills it through one setter per type. getImage can later capture the finished view as a bitmap.
 * The setters call getView(), so they work only after onCreateView has returned a view.
 */
package com.mivilia.hgr.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.server.WebServer;
import com.squareup.picasso.Picasso;

public class HotSpotFragment extends Fragment {
    private HotSpot mHotSpot;

    /**
     * The hot spot travels as a JSON string in the arguments Bundle, so it can be read back in
     * onCreate when the framework recreates the fragment from its arguments.
     */
    public static HotSpotFragment newInstance(HotSpot hotSpot) {
        HotSpotFragment fragment = new HotSpotFragment();
        Bundle args = new Bundle();
        args.putString(Constants.EXTRA_HOTSPOT, new Gson().toJson(hotSpot));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so the state
     * has to come from the arguments rather than from constructor parameters.
     */
    public HotSpotFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mHotSpot stays null, onCreateView returns no view and
        // onActivityCreated skips the type switch.
        if (getArguments() != null) {
            String hotSpotJson = getArguments().getString(Constants.EXTRA_HOTSPOT);
            mHotSpot = new Gson().fromJson(hotSpotJson, HotSpot.class);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // USER_PHOTO and SOUND_BITES each get their own layout, and every other type (VJ_PHOTO,
        // VJ_HM, VIDEO_SELECTION) shares the vj layout. That is why those three setters look up
        // the same vj_photo and vj_text ids.
        if(mHotSpot != null) {
            if (mHotSpot.type.equals(HotSpot.Type.USER_PHOTO)) {
                return inflater.inflate(R.layout.fragment_hot_spot, container, false);
            } else if (mHotSpot.type.equals(HotSpot.Type.SOUND_BITES)) {
                return inflater.inflate(R.layout.fragment_hot_spot_soundbites, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_hot_spot_vj, container, false);
            }
        } else {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppPrefs prefs= AppPrefs.get(getActivity());
        String name;

        // This expects a stored user. Its username wins here, and the display name is used only
        // when the username is null.
        if (prefs.getUser().getUsername() != null) {
            name = prefs.getUser().getUsername();
        } else {
            name = prefs.getDisplayName();
        }

        if(mHotSpot != null) {
            switch (mHotSpot.type) {
                case USER_PHOTO:
                    setUserPhoto();
                    break;
                case VJ_PHOTO:
                    setVJPhoto(name);
                    break;
                case VJ_HM:
                    setVJHeinekenMomentPhoto(name);
                    break;
                case SOUND_BITES:
                    setSoundBites(name);
                    break;
                case VIDEO_SELECTION:
                    setVideoSelection(name);
                default:
                    break;
            }
        }

    }

    private void setUserPhoto() {
        ImageView photo = (ImageView) getView().findViewById(R.id.photo);
        // imageUrl goes through WebServer.completeUrl before Picasso loads it asynchronously into
        // the view.
        Picasso.with(getActivity()).load(WebServer.completeUrl(mHotSpot.imageUrl)).into(photo);
    }

    private void setVJPhoto(String name) {
        ImageView photo = (ImageView) getView().findViewById(R.id.vj_photo);
        Picasso.with(getActivity()).load(WebServer.completeUrl(mHotSpot.imageUrl)).into(photo);

        TextView dataselfie = (TextView) getView().findViewById(R.id.sbs_dataselfie);
        // sbs_dataselfie is a format string, and the resolved name is inserted into it with
        // String.format.
        dataselfie.setText(String.format(getString(R.string.sbs_dataselfie), name));
        TextView text = (TextView) getView().findViewById(R.id.vj_text);
        text.setText(mHotSpot.content);
        TextView time = (TextView) getView().findViewById(R.id.vj_time);
        time.setText(mHotSpot.time);
    }

    private void setVJHeinekenMomentPhoto(String name) {
        ImageView photo = (ImageView) getView().findViewById(R.id.vj_photo);
        // Unlike the other image cases, VJ_HM loads mHotSpot.imageRes directly instead of a
        // completed URL.
        Picasso.with(getActivity()).load(mHotSpot.imageRes).into(photo);

        TextView dataselfie = (TextView) getView().findViewById(R.id.sbs_dataselfie);
        dataselfie.setText(String.format(getString(R.string.sbs_dataselfie), name));
        TextView text = (TextView) getView().findViewById(R.id.vj_text);
        text.setText(mHotSpot.content);
        TextView time = (TextView) getView().findViewById(R.id.vj_time);
        time.setText(mHotSpot.time);
    }

    private void setVideoSelection(String name) {
        ImageView photo = (ImageView) getView().findViewById(R.id.vj_photo);

        // The cast requires vj_photo to sit inside a RelativeLayout. The 40dp bottom margin is
        // turned into pixels, so at density 2.0 it becomes 80px. This case sets no time text.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photo.getLayoutParams();
        layoutParams.setMargins(0,0,0,Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                .getDisplayMetrics())));
        photo.setLayoutParams(layoutParams);

        Picasso.with(getActivity()).load(WebServer.completeUrl(mHotSpot.imageUrl)).into(photo);

        TextView dataselfie = (TextView) getView().findViewById(R.id.sbs_dataselfie);
        dataselfie.setText(String.format(getString(R.string.sbs_dataselfie), name));
        TextView text = (TextView) getView().findViewById(R.id.vj_text);
        text.setText(mHotSpot.content);
    }

    private void setSoundBites(String name) {
        TextView dataselfie = (TextView) getView().findViewById(R.id.sbs_dataselfie);
        dataselfie.setText(String.format(getString(R.string.sbs_dataselfie), name));
        // The sound-bites layout has no image and uses sb_text instead of vj_text.
        TextView text = (TextView) getView().findViewById(R.id.sb_text);
        text.setText(mHotSpot.content);
    }

    /**
     * Returns null when the fragment is not added. Otherwise it returns the drawing cache of
     * root_view, so every layout picked above needs a RelativeLayout with that id. Drawing caching
     * stays enabled after the call.
     */
    public Bitmap getImage() {
        Bitmap bitmap = null;

        if(isAdded()) {
            RelativeLayout rlRoot = (RelativeLayout) getView().findViewById(R.id.root_view);
            rlRoot.setDrawingCacheEnabled(true);
            rlRoot.invalidate();
            bitmap = rlRoot.getDrawingCache();
        }

        return bitmap;
    }
}
