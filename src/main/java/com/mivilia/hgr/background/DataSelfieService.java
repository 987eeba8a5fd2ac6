/*
 * Builds a set of HotSpot records summarising the user's part in the last finished event, saves
 * them and then posts a notification. Step counts stored on the device for that event give total
 * steps, the busiest moment and a duration. A server rank lookup then starts a chain of four
 * asynchronous stages: user photos, VJ photos, one video selection and four sound bites. Each
 * callback starts the next stage, and each stage passes its spots to prepareHotSpot. After the
 * fourth stage reports, prepareHotSpot places every spot on a 0-to-1 timeline across the event,
 * sorts the spots and saves them.
 */
package com.mivilia.hgr.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivilia.hgr.R;
import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.Event;
import com.mivilia.hgr.domain.EventPicture;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.domain.StepCount;
import com.mivilia.hgr.domain.VJPicture;
import com.mivilia.hgr.server.WebApi;
import com.mivilia.hgr.util.JsonUtils;
import com.mivilia.hgr.util.NotificationUtils;
import com.mivilia.hgr.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DataSelfieService extends IntentService implements Constants {

    /**
     * Fields are shared by all stage callbacks of one run, and generateDataSelfie sets them before
     * the chain starts.
     */
    private Context mContext;
    private String mEventId;

    /**
     * Last finished event read from prefs. Its start and end times bound the step query, the
     * random VJ times and every timeline position.
     */
    private Event mLastEvent;

    /**
     * Spots gathered from all stages until the fourth stage reports. Created lazily and set back
     * to null after saving.
     */
    private ArrayList<HotSpot> mHotSpots;
    private int hotSpotProgress; // 4 steps: user photos, vj photos, videos, soundbites

    private long totalSteps = 0; // for soundbites
    /**
     * Epoch milliseconds of the StepCount with the highest count. Stays 0 when no row has a
     * positive count, so its sound bite then gets a random position.
     */
    private long mostActiveMoment = 0;
    /**
     * Set from the rank response and read only in stage 4, which the chain reaches only through
     * that response's success callback.
     */
    private long rank = -1;
    /**
     * Whole minutes between the first and last returned step rows.
     */
    private long duration = 0;

    private AppPrefs mPrefs;

    /**
     * The service acts only on this action, and only when the event id extra is present.
     */
    public static void generate(Context c, String eventId) {
        Intent intent = new Intent(c, DataSelfieService.class);
        intent.setAction(ACTION_GENERATE_DATASELFIE);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        c.startService(intent);
    }

    public DataSelfieService() {
        super("StepCounterService");
        hotSpotProgress = 0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GENERATE_DATASELFIE.equals(action)) {
                final String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
                if (eventId != null)
                    generateDataSelfie(eventId);
            }
        }
    }

    private void generateDataSelfie(String eventId) {
        mContext = getApplicationContext();
        mPrefs = AppPrefs.get(mContext);

        mEventId = eventId;
        mLastEvent = mPrefs.getLastEvent();
        // Generation proceeds only for the event stored as the last event. For any other id
        // nothing is saved and no notification is sent.
        if (mLastEvent != null && mLastEvent.getId().equals(eventId)) {
            // Query bounds are the event's start and end in epoch milliseconds, passed as strings
            // for the placeholders.
            List<StepCount> stepCounts = StepCount.find(StepCount.class, "event=? and time between ? and ?",
                    eventId, String.valueOf(mLastEvent.getStartTime().getTime()), String.valueOf(mLastEvent.getEndTime().getTime()));
            Log.d("DataSelfie", "Step counts # " + stepCounts.size());

            int maxCount = 0;
            // Totals are reset on each run because one IntentService instance can handle several
            // intents in turn.
            totalSteps = 0;
            mostActiveMoment = 0;
            duration = 0;
            for (StepCount sc : stepCounts) {
                totalSteps += sc.count;
                // Strict greater-than keeps the earliest of equally high counts. For counts 3, 7,
                // 7 the moment is the time of the first 7.
                if (sc.count > maxCount) {
                    mostActiveMoment = sc.time;
                    maxCount = sc.count;
                }
            }
            if (stepCounts.size() != 0) {
                // Integer division floors to whole minutes. A first row at 1,000,000 ms and a last
                // at 4,620,000 ms give 3,620,000 / 60000 = 60.
                duration = (stepCounts.get(stepCounts.size()-1).time - stepCounts.get(0).time) / 60000;
            }

            // The rank lookup gates the whole chain. On failure no later stage runs, so this run
            // saves nothing.
            WebApi.getUserRankInEvent(mEventId, mPrefs.getUserId(), new WebApi.SuccessCallback<JsonObject>() {
                @Override
                public void onSuccess(JsonObject o) {
                    rank = JsonUtils.getLong(o, "rank");

                    getUserPhotos();
                }
            }, new WebApi.ErrorCallback() {
                @Override
                public void onFail(String code, String msg) {
                }
            });
        }
    }

    /**
     * Stage 1. Success and failure each call prepareHotSpot once and then start stage 2, which
     * keeps the stage count in step.
     */
    private void getUserPhotos() {
        // max 6: 1st, last, 4 randoms
        WebApi.getUserPhotos(mEventId, mPrefs.getUserId(), new WebApi.SuccessCallback<EventPicture[]>() {
            @Override
            public void onSuccess(EventPicture[] pictures) {
                HotSpot[] hotSpots;
                // Six or fewer pictures are all used, in server order.
                if (pictures.length <= 6) {
                    hotSpots = new HotSpot[pictures.length];
                    for (int i = 0; i < pictures.length; i ++) {
                        hotSpots[i] = new HotSpot(mEventId, HotSpot.Type.USER_PHOTO);
                        hotSpots[i].imageUrl = pictures[i].getPicture().getOriginal();
                        hotSpots[i].created = pictures[i].getCreated().getTime();
                    }
                } else {
                    // With more than six pictures, slots 0 and 5 take the first and last picture
                    // and slots 1 to 4 take distinct random inner pictures.
                    hotSpots = new HotSpot[6];

                    hotSpots[0] = new HotSpot(mEventId, HotSpot.Type.USER_PHOTO);
                    hotSpots[0].imageUrl = pictures[0].getPicture().getOriginal();
                    hotSpots[0].created = pictures[0].getCreated().getTime();

                    hotSpots[5] = new HotSpot(mEventId, HotSpot.Type.USER_PHOTO);
                    hotSpots[5].imageUrl = pictures[pictures.length-1].getPicture().getOriginal();
                    hotSpots[5].created = pictures[pictures.length-1].getCreated().getTime();

                    ArrayList<Integer> usedIndexes = new ArrayList<>();
                    for (int i = 1; i < 5; i ++) {
                        // Indexes run from 1 to length-2, which leaves out both ends. With at
                        // least seven pictures there are at least five candidates, so four
                        // distinct picks exist and the retry loop ends. For 7 pictures the range
                        // is 1 to 5.
                        int index = new Random().nextInt(pictures.length - 2) + 1;
                        while (usedIndexes.contains(index)) {
                            index = new Random().nextInt(pictures.length - 2) + 1;
                        }
                        usedIndexes.add(index);
                        EventPicture picture = pictures[index];
                        hotSpots[i] = new HotSpot(mEventId, HotSpot.Type.USER_PHOTO);
                        hotSpots[i].imageUrl = picture.getPicture().getOriginal();
                        hotSpots[i].created = picture.getCreated().getTime();
                    }
                }

                // User and VJ spots together are capped at 11. Six user photos leave a VJ size of
                // 5, and two leave 9.
                prepareHotSpot(hotSpots);

                // max 11
                getVJPhotos(11 - hotSpots.length);
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String code, String msg) {
                // With no user photos the VJ stage gets the whole budget of 11.
                prepareHotSpot(new HotSpot[0]);

                // max 11
                getVJPhotos(11);
            }
        });
    }

    /**
     * Stage 2. The size includes the fixed first slot, so up to size-1 slots hold random pictures.
     */
    private void getVJPhotos(final int size) {
        WebApi.getVJPhotos(new WebApi.SuccessCallback<VJPicture[]>() {
            @Override
            public void onSuccess(VJPicture[] pictures) {
                // Each picture is used once at most, so fewer pictures give fewer slots.
                HotSpot[] hotSpots = new HotSpot[Math.min(size, pictures.length + 1)];

                // Slot 0 always holds the fixed moment spot: a bundled drawable, the moment time
                // stored on the last event, and the club name formatted into its text.
                hotSpots[0] = new HotSpot(mEventId, HotSpot.Type.VJ_HM);
                hotSpots[0].imageRes = R.drawable.vj_heineken_moment;
                hotSpots[0].created = mLastEvent.getHeinekenMomentTime().getTime();
                hotSpots[0].time = TimeUtils.convertDateTohhmma(mLastEvent.getHeinekenMomentTime());
                hotSpots[0].content = String.format(getString(R.string.vj_photo_hm), mLastEvent.getClub().getName());

                ArrayList<Integer> usedIndexes = new ArrayList<>();
                for (int i = 1; i < hotSpots.length; i ++) {
                    // Distinct indexes are found by retrying. The array has at most
                    // pictures.length + 1 slots, so the loop needs at most pictures.length
                    // distinct indexes and always ends.
                    int index = new Random().nextInt(pictures.length);
                    while (usedIndexes.contains(index)) {
                        index = new Random().nextInt(pictures.length);
                    }
                    usedIndexes.add(index);
                    VJPicture vjPicture = pictures[index];
                    hotSpots[i] = new HotSpot(mEventId, HotSpot.Type.VJ_PHOTO);
                    hotSpots[i].imageUrl = vjPicture.getPicture().getOriginal();

                    // VJ pictures carry no time of their own, so each gets a random time inside
                    // the event window, and that time also fixes its timeline position.
                    Date randomTime = getRandomTime(mLastEvent.getStartTime(), mLastEvent.getEndTime());
                    hotSpots[i].created = randomTime.getTime();
                    hotSpots[i].time = TimeUtils.convertDateTohhmma(randomTime);
                    int[] vjs = new int[]{R.string.vj_photo_1, R.string.vj_photo_2, R.string.vj_photo_3, R.string.vj_photo_4};
                    hotSpots[i].content = getRandomString(vjs);
                }

                prepareHotSpot(hotSpots);

                // 1 video selection
                getVideoSelection();
            }
        }, new WebApi.ErrorCallback() {
            @Override
            public void onFail(String code, String msg) {
                // An empty array still counts as a stage, so the chain still reaches four.
                prepareHotSpot(new HotSpot[0]);

                getVideoSelection();
            }
        });
    }

    private void getVideoSelection() {
        WebApi.getVideoSelection(mPrefs.getUserId(), mEventId,
                new WebApi.SuccessCallback<JsonArray>() {
                    @Override
                    public void onSuccess(JsonArray array) {
                        // Only the first element is used, and only when it has both videoid and
                        // timestamp. Any other response adds an empty stage.
                        if (array.size() > 0) {
                            JsonObject obj = array.get(0).getAsJsonObject();
                            if (obj.has("videoid") && obj.has("timestamp")) {
                                String videoId = obj.get("videoid").getAsString();
                                String timestamp = obj.get("timestamp").getAsString();

                                HotSpot hotSpot = new HotSpot(mEventId, HotSpot.Type.VIDEO_SELECTION);
                                // The thumbnail path is relative and is built from the video id.
                                hotSpot.imageUrl = "/api/containers/heineken-hgr-staging/download/" + "ba" + videoId + ".jpg";
                                hotSpot.created = TimeUtils.getDateFromTs(timestamp).getTime();
                                hotSpot.content = String.format(getString(R.string.video_selection),
                                        TimeUtils.convertDateTohhmma(new Date(hotSpot.created)));

                                prepareHotSpot(new HotSpot[]{hotSpot});
                            } else {
                                prepareHotSpot(new HotSpot[0]);
                            }
                        } else {
                            prepareHotSpot(new HotSpot[0]);
                        }

                        // last hotspot step: sound bites
                        getSoundBits();
                    }
                }, new WebApi.ErrorCallback() {
                    @Override
                    public void onFail(String code, String msg) {
                        prepareHotSpot(new HotSpot[0]);

                        getSoundBits();
                    }
                });
    }

    /**
     * Stage 4 makes no network call. It builds four text spots from the rank, the busiest moment,
     * a random statistic and the user's sequence number. Only hotSpot2 is given a created time
     * here.
     */
    private void getSoundBits() {
        HotSpot hotSpot1 = new HotSpot(mEventId, HotSpot.Type.SOUND_BITES);
        String rankStr = String.valueOf(rank);
        int[] rand1 = new int[] {R.string.sound_bites_1a, R.string.sound_bites_1b};
        hotSpot1.content = formatRandomString(rand1, rankStr);

        HotSpot hotSpot2 = new HotSpot(mEventId, HotSpot.Type.SOUND_BITES);
        String activeMomentStr = TimeUtils.convertDateTohhmma(new Date(mostActiveMoment));
        int[] rand2 = new int[] {R.string.sound_bites_2a, R.string.sound_bites_2b, R.string.sound_bites_2c, R.string.sound_bites_2d};
        hotSpot2.created = mostActiveMoment;
        hotSpot2.content = formatRandomString(rand2, activeMomentStr);

        HotSpot hotSpot3 = new HotSpot(mEventId, HotSpot.Type.SOUND_BITES);
        hotSpot3.content = getSoundBite3();

        HotSpot hotSpot4 = new HotSpot(mEventId, HotSpot.Type.SOUND_BITES);
        String sequence = String.valueOf(mPrefs.getUser().getSequence());
        hotSpot4.content = String.format(getString(R.string.sound_bites_4), sequence);

        HotSpot[] hotSpots = new HotSpot[]{hotSpot1, hotSpot2, hotSpot3, hotSpot4};
        prepareHotSpot(hotSpots);
    }

    /**
     * Picks one format string uniformly and fills its single placeholder with arg.
     */
    private String formatRandomString(int[] stringIds, String arg) {
        int index = new Random().nextInt(stringIds.length);
        String s = getString(stringIds[index]);
        return String.format(s, arg);
    }

    private String getRandomString(int[] stringIds) {
        int index = new Random().nextInt(stringIds.length);
        return getString(stringIds[index]);
    }

    /**
     * Adds a uniform offset in [0, span) milliseconds to start. For a four-hour window the span is
     * 14,400,000 ms.
     */
    private Date getRandomTime(Date start, Date end) {
        int time = (int) (end.getTime() - start.getTime());
        int r = new Random().nextInt(time);
        return new Date(start.getTime() + r);
    }

    /**
     * Chooses one of three statistics uniformly. nextInt(3) returns only 0, 1 or 2, so one branch
     * always sets content.
     */
    private String getSoundBite3() {
        int i = new Random().nextInt(3);
        String content = null;
        if (i == 0) {
            // time
            content = String.format(getString(R.string.sound_bites_3a), String.valueOf(duration));
        } else if (i == 1) {
            // 5000 steps give 5000 × 0.8 / 374 ≈ 10.70. Halving gives ≈ 5.35, and the int cast
            // truncates that to 5.
            double mile = totalSteps * 0.8 / 374.0;
            double beer = mile / 2;
            content = String.format(getString(R.string.sound_bites_3b), (int) beer);
        } else if (i == 2) {
            // 5000 steps give 5000 × 0.8 / 0.2215 ≈ 18058.7, which truncates to 18058.
            double bottles = totalSteps * 0.8 / 0.2215;
            content = String.format(getString(R.string.sound_bites_3d), (int) bottles);
        }

        return content;
    }

    /**
     * Called once per stage, and the fourth call finishes the run.
     */
    private void prepareHotSpot(HotSpot[] spots) {
        if (mHotSpots == null) {
            mHotSpots = new ArrayList<>();
        }

        hotSpotProgress++;
        for (HotSpot spot : spots) {
            mHotSpots.add(spot);
        }

        if (hotSpotProgress == 4) {
            // calculate position for specified time
            for (HotSpot hotSpot : mHotSpots) {
                // Spots that have a time are placed first, by their offset within the event
                // window.
                if (hotSpot.created != 0)
                    hotSpot.position = getPosition(hotSpot.created);
            }

            // calculate position for non-specified time, random creating position
            for (HotSpot hotSpot : mHotSpots) {
                if (hotSpot.created == 0) {
                    // Spots without a time get a random position in [0, 1).
                    hotSpot.position = new Random().nextFloat();
                }
            }

            // The order comes from HotSpot's natural ordering.
            Collections.sort(mHotSpots);

            for (HotSpot hotSpot : mHotSpots) {
                hotSpot.save();
            }

            // Reset so a later run counts its stages from zero and saves only its own spots.
            hotSpotProgress = 0;
            mHotSpots = null;

            Log.d(App.TAG, "DataSelfie Generated!");
            // The notification fires only after every spot has been saved.
            NotificationUtils.notifyDataSelfie(mContext, mEventId);
        }
    }

    /**
     * Returns a fraction of the event window: start 0, end 10,000 and time 2,500 give 0.25.
     * Nothing clamps the result, so times outside the window give values below 0 or above 1.
     */
    private float getPosition(long time) {
        long start = mLastEvent.getStartTime().getTime();
        long end = mLastEvent.getEndTime().getTime();

        return (float) (time - start) / (end - start);
    }
}
