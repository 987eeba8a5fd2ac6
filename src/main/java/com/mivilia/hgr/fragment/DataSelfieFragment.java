/*
 * Chooses one of three screens inside one layout: a prompt to attend an event, a tracking card for
 * the current or recent event, or a recap of a past night. The choice depends on the current and
 * last events and any stored selfie records. The recap draws step counts in a HaloDataView and
 * places hot spots on it. For a reviewed event these are the stored spots. For an unreviewed one
 * they are built from four batches (user photos, VJ photos, video selection, sound bites), each
 * requested after the previous one arrives, merged through a shared list and counter. Tapping a
 * spot opens a detail activity with the spots as JSON, and the share button saves a JPEG snapshot
 * and opens a share dialog.
 */
package com.mivilia.hgr.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivilia.hgr.DataSelfieSpotsActivity;
import com.mivilia.hgr.HomeActivity;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.DataSelfie;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.EventPicture;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.domain.StepCount;
import com.mivilia.hgr.domain.VJPicture;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.DialogUtil;
import com.mivilia.hgr.util.TimeUtils;
import com.mivilia.hgr.util.Utils;
import com.mivilia.hgr.widget.HaloDataView;
import com.mivilia.hgr.widget.ShareOptionView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DataSelfieFragment extends Fragment {

    /**
     * Loaded in onActivityCreated; every later step reads the events, the user id and the user
     * from it.
     */
    private AppPrefs mPrefs;

    /**
     * Set from outside through setListener; the attend and party-mode buttons call it, so it must
     * be set before they can be tapped.
     */
    private HomeActivity.Listener mListener;

    /**
     * Stays null unless a stored selfie is chosen in onActivityCreated; the unreviewed path and
     * the sound bites read its event, rank and totals, so they run only when it is set.
     */
    private DataSelfie mDataSelfie;

    /**
     * Starts empty rather than null so the length checks below work when there is no last event.
     */
    private HotSpot[] mHotSpotsArray = new HotSpot[0];

    private HaloDataView mDataView;

    /**
     * Created only on the unreviewed path; the batches add to it, and the click handler sends it
     * instead of mHotSpotsArray whenever it is non-null.
     */
    private ArrayList<HotSpot> mHotSpots;

    /**
     * Counts the batches that have arrived; at 4 the spots are laid out and it goes back to 0.
     */
    private int hotSpotProgress = 0;

    /**
     * Keep the global layout callbacks, which can fire many times, from adding more than one arrow
     * or starting its spin more than once.
     */
    private boolean isShowingRollingArrow;
    private boolean isRolling;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_selfie, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        customizeActionBar();
        mPrefs = AppPrefs.get(getActivity());
        Event curEvent = mPrefs.getCurrentEvent();
        Event lastEvent = mPrefs.getLastEvent();

        // no ongoing event and the last one ended more than 7 hours ago
        if (curEvent == null
                && (lastEvent == null || lastEvent.getEndTime().getTime() + 7 * Constants.HOUR <= System.currentTimeMillis())) {
            // All stored selfies are loaded, but only the first is ever used.
            List<DataSelfie> dss = DataSelfie.listAll(DataSelfie.class);
            // show datas from last event
            if (lastEvent != null)
                mHotSpotsArray = HotSpot.findByEventId(lastEvent.getId());

            // mHotSpotsArray stays empty when there is no last event. An unreviewed stored selfie
            // wins over having no spots at all.
            if (dss.size() != 0 && (lastEvent == null || mHotSpotsArray.length == 0)) {
                mDataSelfie = dss.get(0);
                showDataSelfies();
            } else if (lastEvent != null && mHotSpotsArray.length > 0) {
                showDataSelfies();
            } else {
                // No usable selfie and no spots, so the prompt to attend an event is shown.
                setupSteadyOn();
            }
        } else {
            // With curEvent null this branch is reached only when the last event ended inside the
            // 7-hour window, so lastEvent is non-null here.
            if (curEvent == null) curEvent = lastEvent;
            setupTrackingInProgress(curEvent);
        }

        // Logged as an analytics event each time, whichever screen was chosen.
        FlurryAgent.logEvent("data selfie");
    }

    private void customizeActionBar() {
        // The cast requires the host activity to be a HomeActivity.
        HomeActivity activity = (HomeActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_logo);
        }
    }

    public void setListener(HomeActivity.Listener listener) {
        mListener = listener;
    }

    private void setupSteadyOn() {
        // The three screens share one layout; each setup method hides the other two and shows its
        // own.
        getView().findViewById(R.id.data_selfie).setVisibility(View.GONE);
        getView().findViewById(R.id.tracking).setVisibility(View.GONE);
        getView().findViewById(R.id.steady).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.attend_an_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showEvents();
            }
        });
    }

    private void setupTrackingInProgress(Event event) {
        getView().findViewById(R.id.steady).setVisibility(View.GONE);
        getView().findViewById(R.id.data_selfie).setVisibility(View.GONE);
        getView().findViewById(R.id.tracking).setVisibility(View.VISIBLE);

        TextView tvCity = (TextView) getView().findViewById(R.id.city);
        // The card is filled from the event's club city, club name and brief text.
        tvCity.setText(event.getClub().getCity());
        TextView tvLocation = (TextView) getView().findViewById(R.id.location1);
        tvLocation.setText(event.getClub().getName());
        TextView tvTime = (TextView) getView().findViewById(R.id.time);
        tvTime.setText(event.getBrief());

        getView().findViewById(R.id.party_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showPartyMode();
            }
        });

    }

    private void showDataSelfies() {
        getView().findViewById(R.id.steady).setVisibility(View.GONE);
        getView().findViewById(R.id.tracking).setVisibility(View.GONE);
        getView().findViewById(R.id.data_selfie).setVisibility(View.VISIBLE);

        // Must run before the share button lookup below, since that button lives in the custom
        // action bar view set here.
        dataSelfieActionBar();

        TextView tip = (TextView) getView().findViewById(R.id.tip);
        tip.setText(Utils.getHtmlFormatSpanned(getActivity(), R.string.relive_your_night_tip, null));

        // Guard for a call with neither a selfie nor stored spots; only the tip is shown then.
        if (mDataSelfie == null && mHotSpotsArray.length == 0) {
            return;
        }
        // The last event, when present, decides the city and the step counts, even if a selfie is
        // also set.
        Event event = mPrefs.getLastEvent();
        // A stored selfie without a last event shows its own event.
        if (event == null) {
            event = mDataSelfie.getEvent();
        }

        TextView city = (TextView) getView().findViewById(R.id.location);
        city.setText(event.getClub().getCity());

        // prepare data
        int[] data = null;
        // Step counts for the event, newest first; data stays null when there are none, and
        // setData receives that null.
        List<StepCount> stepCounts = StepCount.find(StepCount.class, "event=?", new String[]{event.getId()},
                null, "time desc", null);
        if (stepCounts != null && stepCounts.size() > 0) {
            data = new int[stepCounts.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = stepCounts.get(i).count;
            }
        }

        final RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.container);
        // A new view is created and added to the container on each call.
        mDataView = new HaloDataView(getActivity());

        mDataView.setData(data);

        // A selfie with no stored spots gets spots built from the server; stored spots are passed
        // to the view as they are.
        if (mDataSelfie != null && mHotSpotsArray.length == 0) {
            mHotSpots = new ArrayList<HotSpot>();
            // last event has not been reviewed
            prepareHotSpot(event.getId(), mPrefs.getUserId());
        } else if (mHotSpotsArray.length > 0) {
            // event is reviewed
            mDataView.setHotSpots(mHotSpotsArray);
        }
        mDataView.setOnSpotClickListener(new HaloDataView.OnSpotClickListener() {
            @Override
            public void onSpotClick(HotSpot[] spots, int index) {
                Intent intent = new Intent(getActivity(), DataSelfieSpotsActivity.class);
                if (mHotSpots != null) {
                    // The built list takes precedence over the stored array; the tapped index goes
                    // along as the selected item.
                    intent.putExtra(Constants.EXTRA_HOTSPOTS, new Gson().toJson(mHotSpots));
                } else if (mHotSpotsArray.length > 0) {
                    intent.putExtra(Constants.EXTRA_HOTSPOTS, new Gson().toJson(mHotSpotsArray));
                }

                intent.putExtra(Constants.EXTRA_SELECTED, index);
                startActivity(intent);
            }
        });
        container.addView(mDataView);
        // This listener is never removed, so it runs on every layout pass; the width check waits
        // for the first real layout and the flag keeps it to one arrow.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int parentWidth = container.getWidth();
                if (parentWidth == 0) {
                    return;
                }
                if (isShowingRollingArrow) {
                    return;
                }
                isShowingRollingArrow = true;
                final ImageView rollingArrow = new ImageView(getActivity());
                rollingArrow.setImageResource(R.drawable.rolling_arrow);
                // Two ninths of the container width: for 1080 pixels, 1080 / 3 / 3 * 2 = 240
                // pixels square, centred in the container.
                float size = parentWidth / 3f / 3f * 2;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.height = (int) size;
                params.width = (int) size;
                container.addView(rollingArrow, params);

                isRolling = false;
                rollingArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Same pattern as for the container: wait until the arrow has a width,
                        // then start the spin only once.
                        if (rollingArrow.getWidth() == 0) {
                            return;
                        }

                        if (isRolling) {
                            return;
                        }
                        isRolling = true;

                        // start rolling
                        RotateAnimation animation = new RotateAnimation(0f, 360f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // 500 ms per turn with 3 repeats gives four turns, about 2 seconds, after
                        // which the end callback removes the arrow.
                        animation.setDuration(500);
                        animation.setRepeatCount(3);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                container.removeView(rollingArrow);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        rollingArrow.setAnimation(animation);
                    }
                });
            }
        });

        // share a snapshot of the data selfie view
        getActivity().findViewById(R.id.action_bar_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip and the relive text are hidden only while the drawing cache is read, so
                // the snapshot leaves them out and the screen shows them again right after.
                RelativeLayout dataselfie = (RelativeLayout) getView().findViewById(R.id.data_selfie);
                dataselfie.findViewById(R.id.tip).setVisibility(View.GONE);
                dataselfie.findViewById(R.id.relive_your_night).setVisibility(View.GONE);
                dataselfie.setDrawingCacheEnabled(true);
                Bitmap bitmap = dataselfie.getDrawingCache();
                dataselfie.findViewById(R.id.tip).setVisibility(View.VISIBLE);
                dataselfie.findViewById(R.id.relive_your_night).setVisibility(View.VISIBLE);
                // Named from the current date through TimeUtils, inside a fixed subfolder of the
                // public Pictures directory that is created when absent.
                String fileName = TimeUtils.convertDateToFilenameString(new Date()) + ".jpg";

                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Heineken");
                if (!dir.exists() || !dir.isDirectory()) dir.mkdir();
                final File file = new File(dir, fileName);
                try {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file, false);
                    // Written as JPEG at quality 95 and at the cached bitmap's own size; any
                    // exception goes to the catch below.
                    Bitmap image = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                    image.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                }

                // A write error is printed and the file deleted, so the share dialog opens only
                // for a written file.
                if (file.exists()) {

                    // Both choices pass the saved file's path: one to the chosen share option, the
                    // other to sendToOrb.
                    final ShareDialogFragment shareFragment = ShareDialogFragment.newInstance();
                    shareFragment.setOnSelectListener(new ShareDialogFragment.OnSelectListener() {
                        @Override
                        public void onSelect(ShareOptionView.Option option) {
                            shareFragment.shareTo(file.getPath(), option);
                        }

                        @Override
                        public void onSelectOrb() {
                            shareFragment.sendToOrb(file.getPath());
                        }
                    });

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    shareFragment.show(ft, "share_dialog");
                }
            }
        });
    }

    /**
     * First of four batches that feed prepareHotSpot(HotSpot[]): user photos, then VJ photos, then
     * video selection, then sound bites. Each step starts the next once it is done; a failed
     * user-photo request ends the chain.
     */
    private void prepareHotSpot(String eventId, String userId) {
        // The progress dialog covers only this first request; the later batches run without it.
        DialogUtil.showProgressDialog(getActivity());

        WebApi.getUserPhotos(eventId, userId, new WebApi.SuccessCallback<EventPicture[]>() {
            @Override
            public void onSuccess(EventPicture[] result) {
                DialogUtil.dismissProgressDialog();

                HotSpot[] spots;
                // Up to six photos are all kept in order; with more, the first and last go to
                // slots 0 and 5 and four distinct middle photos fill slots 1 to 4.
                if (result.length <= 6) {
                    spots = new HotSpot[result.length];
                    for (int i = 0; i < result.length; i++) {
                        spots[i] = new HotSpot(HotSpot.Type.USER_PHOTO);
                        spots[i].imageUrl = result[i].getPicture().getOriginal();
                        spots[i].created = result[i].getCreated().getTime();
                    }
                } else {
                    spots = new HotSpot[6];
                    // the first
                    spots[0] = new HotSpot(HotSpot.Type.USER_PHOTO);
                    spots[0].imageUrl = result[0].getPicture().getOriginal();
                    spots[0].created = result[0].getCreated().getTime();
                    // the last
                    spots[5] = new HotSpot(HotSpot.Type.USER_PHOTO);
                    spots[5].imageUrl = result[result.length - 1].getPicture().getOriginal();
                    spots[5].created = result[result.length - 1].getCreated().getTime();

                    ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
                    for (int i = 1; i < 5; i++) {
                        // The index lies in 1 to result.length - 2, so the first and last are
                        // never drawn, and it is redrawn until unused; with 7 photos, nextInt(5) +
                        // 1 gives 1 to 5, and four of those five are taken.
                        int index = new Random().nextInt(result.length - 2) + 1;
                        while (selectedIndexes.contains(index)) {
                            index = new Random().nextInt(result.length - 2) + 1;
                        }
                        selectedIndexes.add(index);

                        EventPicture ep = result[index];
                        spots[i] = new HotSpot(HotSpot.Type.USER_PHOTO);
                        spots[i].imageUrl = ep.getPicture().getOriginal();
                        spots[i].created = ep.getCreated().getTime();
                    }
                }
                // Counts batch one, then asks for enough VJ spots to reach 11 in total: 6 user
                // photos leave 5 VJ slots, 2 leave 9.
                prepareHotSpot(spots);
                getVJPhotos(11 - spots.length);
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String errorMessage) {
                DialogUtil.dismissProgressDialog();
            }
        });
    }

    private void getVJPhotos(final int size) {
        WebApi.getVJPhotos(new WebApi.SuccessCallback<VJPicture[]>() {
            @Override
            public void onSuccess(VJPicture[] result) {
                // Each photo is used once at most, so fewer photos give fewer slots.
                HotSpot[] spots = new HotSpot[Math.min(size, result.length + 1)];

                // Slot 0 is always the moment spot. Random VJ photos fill the other slots.
                spots[0] = new HotSpot(HotSpot.Type.VJ_HM);
                spots[0].imageRes = R.drawable.vj_heineken_moment;
                // The moment spot's time and club name come from the selfie's event, not from the
                // reply.
                spots[0].created = mDataSelfie.getEvent().getHeinekenMomentTime().getTime();
                spots[0].time = TimeUtils.convertDateTohhmma(mDataSelfie.getEvent().getHeinekenMomentTime());
                spots[0].content = String.format(getString(R.string.vj_photo_hm), mDataSelfie.getEvent().getClub().getName());

                ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
                // Each remaining slot draws a distinct photo index; as slots never exceed
                // result.length + 1, enough unused indexes always remain. With size 5 and 10
                // photos there are 4 draws; with 2 photos there are 3 slots and 2 draws.
                for (int i = 1; i < spots.length; i++) {
                    int index = new Random().nextInt(result.length);
                    while (selectedIndexes.contains(index)) {
                        index = new Random().nextInt(result.length);
                    }
                    selectedIndexes.add(index);

                    VJPicture vjp = result[index];
                    spots[i] = new HotSpot(HotSpot.Type.VJ_PHOTO);
                    spots[i].imageUrl = vjp.getPicture().getOriginal();
                    // VJ photos have no time of their own, so each gets a random time within the
                    // event, which also fixes its place on the view.
                    Date randomTime = getRandomTime(
                            mDataSelfie.getEvent().getStartTime(), mDataSelfie.getEvent().getEndTime());
                    spots[i].created = randomTime.getTime();
                    spots[i].time = TimeUtils.convertDateTohhmma(randomTime);
                    spots[i].content = getRandomString(new int[]{
                            R.string.vj_photo_1,
                            R.string.vj_photo_2,
                            R.string.vj_photo_3,
                            R.string.vj_photo_4,});
                }
                prepareHotSpot(spots);
                // Batch two is counted and the video selection is requested next.
                getVideoSelection();
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String errorCode, String errorMessage) {
                // An empty batch is counted, as for the video selection, so the chain goes on.
                prepareHotSpot(new HotSpot[]{});
                getVideoSelection();
            }
        });
    }

    private void getVideoSelection() {
        // Only the first entry of the reply is used, and only when it has both videoid and
        // timestamp; otherwise an empty batch is counted.
        WebApi.getVideoSelection(mPrefs.getUserId(), mDataSelfie.getEvent().getId(),
                new WebApi.SuccessCallback<JsonArray>() {
                    @Override
                    public void onSuccess(JsonArray result) {
                        HotSpot[] spots = {};
                        if (result.size() > 0) {
                            JsonObject object = result.get(0).getAsJsonObject();
                            if (object.has("videoid") && object.has("timestamp")) {
                                String videoId = object.get("videoid").getAsString();
                                String timestamp = object.get("timestamp").getAsString();

                                HotSpot spot = new HotSpot(HotSpot.Type.VIDEO_SELECTION);
                                // The thumbnail URL is built from the video id; the spot's time is
                                // the reply's timestamp, also shown in hh:mm form in its text.
                                spot.imageUrl = WebApi.getDownloadUrl("ba" + videoId + ".jpg");
                                spot.created = TimeUtils.getDateFromTs(timestamp).getTime();
                                spot.content = String.format(getString(R.string.video_selection),
                                        TimeUtils.convertDateTohhmma(new Date(spot.created)));
                                spots = new HotSpot[]{spot};
                            }
                        }
                        prepareHotSpot(spots);

                        // Batch three is counted and the sound bites follow.
                        getSoundBits();
                    }
                }, new WebApi.ErrorCallback() {
                    @Override
                    public void onFail(String errorCode, String errorMessage) {
                        prepareHotSpot(new HotSpot[]{});
                        getSoundBits();
                    }
                });
    }

    private void getSoundBits() {
        // Sound bites need no request and form the fourth batch, which triggers the layout; only
        // the second one is given a time here, so the others are placed at random positions later.
        HotSpot sb1 = new HotSpot(HotSpot.Type.SOUND_BITES);
        // One of two formats, filled with the selfie's rank.
        sb1.content = formatRandomString(new int[]{
                R.string.sound_bites_1a,
                R.string.sound_bites_1b}, String.valueOf(mDataSelfie.getRank()));

        HotSpot sb2 = new HotSpot(HotSpot.Type.SOUND_BITES);
        // The most active moment is used directly as the spot's time, so it is placed by time on
        // the view.
        sb2.created = mDataSelfie.getMostActiveMoment();
        sb2.content = formatRandomString(new int[]{
                R.string.sound_bites_2a,
                R.string.sound_bites_2b,
                R.string.sound_bites_2c,
                R.string.sound_bites_2d}, TimeUtils.convertDateTohhmma(new Date(sb2.created)));

        HotSpot sb3 = new HotSpot(HotSpot.Type.SOUND_BITES);
        sb3.content = getSoundBite3();

        HotSpot sb4 = new HotSpot(HotSpot.Type.SOUND_BITES);
        // Filled with the user's sequence value from preferences.
        sb4.content = String.format(getString(R.string.sound_bites_4), String.valueOf(mPrefs.getUser().getSequence()));


        HotSpot[] spots = new HotSpot[]{sb1, sb2, sb3, sb4};
        prepareHotSpot(spots);
    }

    /**
     * Picks one id uniformly and formats it with value; with two ids each is chosen half the time.
     */
    private String formatRandomString(int[] ids, String value) {
        int index = new Random().nextInt(ids.length);
        String format = getString(ids[index]);
        return String.format(format, value);
    }

    private String getRandomString(int[] ids) {
        int index = new Random().nextInt(ids.length);
        return getString(ids[index]);
    }

    private Date getRandomTime(Date start, Date end) {
        // Uniform offset in [0, end - start) milliseconds added to start; the span must be
        // positive and fit in an int, about 24.8 days, since nextInt needs a positive int bound.
        int random = new Random().nextInt((int) (end.getTime() - start.getTime()));
        return new Date(start.getTime() + random);
    }

    private String getSoundBite3() {
        // One of three texts chosen evenly: the duration, or one of two figures from the total
        // steps, each truncated to int.
        int index = new Random().nextInt(3);

        String text = null;
        if (index == 0) {
            text = String.format(getString(R.string.sound_bites_3a), String.valueOf(mDataSelfie.getDuration()));
        } else if (index == 1) {
            // For 10000 steps: 10000 * 0.8 / 374 / 2 ≈ 10.7, shown as 10.
            double times = mDataSelfie.getTotalSteps() * 0.8 / 374d / 2;
            text = String.format(getString(R.string.sound_bites_3b), (int) times);
        } else if (index == 2) {
            // For 10000 steps: 8000 / 0.2215 ≈ 36117.4, shown as 36117.
            double bottles = mDataSelfie.getTotalSteps() * 0.8 / 0.2215d;
            text = String.format(getString(R.string.sound_bites_3d), (int) bottles);
        }

        return text;
    }

    // collects spots from the four sources and lays them out once all have arrived
    private void prepareHotSpot(HotSpot[] spots) {
        // Called once per batch, in order; the shared list grows until the fourth call.
        hotSpotProgress++;

        for (HotSpot spot : spots) {
            mHotSpots.add(spot);
        }

        if (hotSpotProgress == 4) {

            // Timed spots get their fraction of the event span; untimed ones, with created 0, get
            // a random fraction in [0, 1) in the next loop.
            for (HotSpot spot : mHotSpots) {
                if (spot.created != 0) spot.position = getPosition(spot.created);
            }

            for (HotSpot spot : mHotSpots) {
                if (spot.created == 0) spot.position = new Random().nextFloat();
            }

            // Sorted by HotSpot's own ordering before being handed to the view as an array.
            Collections.sort(mHotSpots);

            mDataView.setHotSpots(mHotSpots.toArray(new HotSpot[0]));
            // Reset so a later run of the chain can count its batches from zero again.
            hotSpotProgress = 0;
        }
    }

    private float getPosition(long time) {
        long start = mDataSelfie.getEvent().getStartTime().getTime();
        long end = mDataSelfie.getEvent().getEndTime().getTime();
        // Fraction of the event span: for a 22:00 to 04:00 event, a spot at 01:00 gives 3 / 6 =
        // 0.5; times outside the event give values below 0 or above 1.
        return (float) (time - start) / (end - start);
    }

    private void dataSelfieActionBar() {
        HomeActivity activity = (HomeActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // This layout holds the share button that showDataSelfies wires up after calling this.
            actionBar.setCustomView(R.layout.actionbar_share_with_logo);
        }
    }
}
