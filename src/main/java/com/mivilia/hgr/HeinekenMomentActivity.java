/*
 * Shows a countdown to the current event's moment, then a 90-second phase of green and black
 * flashes with vibration. onPostCreate reads the moment time from the event saved in AppPrefs and
 * picks one of three cases: the moment is still ahead, it started less than 90 s ago, or it is
 * over and the activity finishes. While it is ahead, a Timer thread lowers mCountDown once a
 * second and posts countDown to the UI thread, which animates the number and starts the flash
 * phase at zero. SaferHandler drives the flashes by alternating two messages on the main thread,
 * and a delayed end message closes the activity 90 s after the phase starts. The paused flag, set
 * in onPause and onResume, holds back visual updates and vibration but does not stop the timer or
 * the handler.
 */
package com.mivilia.hgr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Event;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HeinekenMomentActivity extends AppCompatActivity {

    /**
     * Seconds left until the moment. The Timer thread writes it and countDown reads it on the UI
     * thread. The starting 90 is replaced in onPostCreate when the moment is still ahead.
     */
    private int mCountDown = 90;

    /**
     * Holds the activity only through a WeakReference, so delayed messages in the queue do not
     * keep a strong reference to it. A message that arrives after the activity has been collected
     * is dropped, and the beat loop stops because nothing is rescheduled.
     */
    private static class SaferHandler extends Handler {
        private final WeakReference<HeinekenMomentActivity> reference;
        /**
         * Milliseconds the background stays black, then green. One beat lasts 153 + 307 = 460 ms,
         * which is about 130 beats a minute.
         */
        private int blackDuration = 153;
        private int greenDuration = 307;

        public SaferHandler(HeinekenMomentActivity ref) {
            reference = new WeakReference<HeinekenMomentActivity>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            HeinekenMomentActivity activity = reference.get();
            if (activity != null) {
                // Each beat message schedules the opposite colour before it updates the UI, so the
                // two messages keep rescheduling each other without any outside trigger.
                if (msg.what == MSG_BEAT_GREEN) {
                    sendEmptyMessageDelayed(MSG_BEAT_BLACK, greenDuration);
                    activity.beatGreen();
                } else if (msg.what == MSG_BEAT_BLACK) {
                    sendEmptyMessageDelayed(MSG_BEAT_GREEN, blackDuration);
                    activity.beatBlack();
                } else if (msg.what == MSG_END) {
                    activity.end();
                }
            }
        }
    }

    /**
     * Message codes that handleMessage dispatches on.
     */
    private static final int MSG_BEAT_GREEN = 1;
    private static final int MSG_BEAT_BLACK = 2;
    private static final int MSG_END = 4;

    /**
     * Created while the activity is constructed on the main thread, so the handler uses the main
     * looper and its callbacks can touch views.
     */
    private SaferHandler mHandler = new SaferHandler(this);

    /**
     * Set by heinekenMoment so that the flash loop and the end timer are started only once.
     */
    private boolean inHeinekenMoment = false;

    private TextView mTvCountDown;

    private Event mEvent;

    private Timer mTimer;

    private ProgressWheel mWheel;

    private AnimatorSet mBgAnimatorSet;

    private Vibrator mVibrator;

    private View mRoot;

    /**
     * True between onPause and onResume. beatGreen, beatBlack and the counting branch of countDown
     * check it before touching the UI.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current event the activity finishes. finish() does not return, so the layout
        // below is still inflated and onPostCreate has to check for null again.
        mEvent = AppPrefs.get(this).getCurrentEvent();
        if (mEvent == null) {
            finish();
        }
        setContentView(R.layout.activity_heineken_moment);

        mRoot = findViewById(R.id.root_view);
        mTvCountDown = (TextView) findViewById(R.id.tv_count_down);
        mWheel = (ProgressWheel) findViewById(R.id.wheel);
        
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HeinekenMomentActivity.this, CameraActivity.class));
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created for every launch but only scheduled when the moment is still ahead. It is
        // cancelled in onDestroy.
        mTimer = new Timer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Activity is already finishing when there is no current event
        if (mEvent == null) {
            return;
        }

        mBgAnimatorSet = prepareBackgroundAnimation(findViewById(R.id.circle_bg));

        // timeLeft is in milliseconds and is negative once the moment has passed.
        Date hmTime = mEvent.getHeinekenMomentTime();
        long timeLeft = hmTime.getTime() - System.currentTimeMillis();
        // Three cases. timeLeft > 0 runs the countdown. A timeLeft from 0 down to just above
        // -90,000 joins the flash phase at once, which then still runs a full 90 s from now. For
        // example, -30,000 ms starts the flashes immediately. Anything older finishes the
        // activity.
        if (timeLeft > 0) {
            mCountDown = (int) (timeLeft / 1000) + 1;
            // Aligns ticks to whole seconds before the moment. For example, timeLeft 12,345 ms
            // gives mCountDown 13 and a first tick after 345 ms, which shows the 12 s then left.
            long delay = timeLeft % 1000;
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. When the count reaches 0 the timer is cancelled,
                    // so this is the last tick, but the post below still runs and countDown sees
                    // 0.
                    mCountDown--;
                    if (mCountDown <= 0) {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer.purge();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countDown();
                        }
                    });
                }
            }, delay, 1000);

            // The wheel starts at the share of a 90 s window that has already gone by, then moves
            // toward full. For example, timeLeft 30,000 gives (90,000 − 30,000) / 90,000 ≈ 0.667.
            // The spin speed works out to 1/90.
            mWheel.resetCount();
            mWheel.setSpinSpeed(16f / (90 * 16));
            mWheel.setInstantProgress((90 * 1000l - timeLeft) / (90 * 1000f));
            mWheel.setProgress(1f);
        } else if (timeLeft > -90 * 1000l) {
            heinekenMoment();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mTimer is always created in onCreate, so it is never null here. Cancelling it stops any
        // further ticks.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * end() jumps the set to its final values, leaving the circle transparent at its target scale,
     * so it does not stay partly visible when the countdown reaches zero.
     */
    private void stopBgAnimation() {
        if (mBgAnimatorSet != null) {
            mBgAnimatorSet.end();
            mBgAnimatorSet.cancel();
        }
    }

    /**
     * Builds an 800 ms pulse in which the view grows toward twice its size while fading from
     * opaque to transparent. The scale animators have only a target value, so they animate from
     * the view's current scale, while alpha always restarts at 1.
     */
    private AnimatorSet prepareBackgroundAnimation(View view) {
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(view, "scaleX", 2f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(view, "scaleY", 2f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(800);
        animSet.playTogether(animScaleX, animScaleY, animFadeOut);
        return animSet;
    }

    /**
     * Fades out for 150 ms, swaps the text while it is invisible, then fades in for 150 ms. The
     * whole change takes 300 ms, which fits inside the 1 s tick.
     */
    private void setTextWithAnimation(final TextView textView, final String text) {
        final ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f);
        animFadeIn.setDuration(150);

        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.0f);
        animFadeOut.setDuration(150);
        animFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                textView.setText(text);
                animFadeIn.start();
            }
        });
        animFadeOut.start();
    }

    /**
     * Used for the last ten seconds. The zero-length pre-set hides the text and shrinks it to
     * scale 0 at once, then the text is swapped. The main set then grows it to 0.8 while fading in
     * (150 ms), grows it to 1.1 (700 ms), and grows it to 1.6 while fading out (150 ms). That adds
     * up to 150 + 700 + 150 = 1000 ms, one tick.
     */
    private void setTextWithFinalAnimation(final TextView textView, final String text) {
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.0f);
        final ObjectAnimator scaleX0 = ObjectAnimator.ofFloat(textView, "scaleX", 0f);
        final ObjectAnimator scaleY0 = ObjectAnimator.ofFloat(textView, "scaleY", 0f);
        final AnimatorSet preAnimSet = new AnimatorSet();
        preAnimSet.playTogether(scaleX0, scaleY0, fadeOut);
        preAnimSet.setDuration(0);

        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f);
        fadeIn.setDuration(150);

        final ObjectAnimator scaleX8 = ObjectAnimator.ofFloat(textView, "scaleX", 0.8f);
        scaleX8.setDuration(150);
        final ObjectAnimator scaleY8 = ObjectAnimator.ofFloat(textView, "scaleY", 0.8f);
        scaleY8.setDuration(150);

        final ObjectAnimator scaleX11 = ObjectAnimator.ofFloat(textView, "scaleX", 1.1f);
        scaleX11.setDuration(700);
        final ObjectAnimator scaleY11 = ObjectAnimator.ofFloat(textView, "scaleY", 1.1f);
        scaleY11.setDuration(700);
        final ObjectAnimator scaleX16 = ObjectAnimator.ofFloat(textView, "scaleX", 1.6f);
        scaleX16.setDuration(150);
        final ObjectAnimator scaleY16 = ObjectAnimator.ofFloat(textView, "scaleY", 1.6f);
        scaleY16.setDuration(150);

        final AnimatorSet mainAnimSet = new AnimatorSet();
        mainAnimSet.play(scaleX8).with(scaleY8).with(fadeIn);
        // The 1.1 stage starts after fadeIn, at 150 ms, and the 1.6 stage starts after scaleX11,
        // at 850 ms.
        mainAnimSet.play(scaleX11).with(scaleY11).after(fadeIn);
        // A separate animator is used for the final fade, because fadeOut already belongs to
        // preAnimSet.
        ObjectAnimator fadeOut2 = fadeOut.clone();
        fadeOut2.setDuration(150);
        mainAnimSet.play(scaleX16).with(scaleY16).with(fadeOut2).after(scaleX11);

        preAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                textView.setText(text);
                mainAnimSet.start();
            }
        });

        preAnimSet.start();
    }

    /**
     * Switches the screen to the flash phase: it shows the close button, hides the countdown,
     * sends the first green beat now and schedules the end 90 s later. mVibrator is set here,
     * before the first beat can run beatGreen.
     */
    private void heinekenMoment() {
         if (!inHeinekenMoment) {
             mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
             findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
             findViewById(R.id.count_down_block).setVisibility(View.GONE);
             mHandler.sendEmptyMessage(MSG_BEAT_GREEN);
             mHandler.sendEmptyMessageDelayed(MSG_END, 90 * 1000);
             inHeinekenMoment = true;
         }
    }

    /**
     * Runs on the UI thread after each tick. A count of zero or less starts the flash phase and
     * stops the circle pulse. mBgAnimatorSet is not null here, because onPostCreate creates it
     * before it schedules the timer. Counts above 10 use the plain fade, and 10 down to 1 use the
     * pop animation. For example, 11 fades and 10 pops.
     */
    private void countDown() {
        if (mCountDown <= 0) {
            heinekenMoment();
            stopBgAnimation();
        } else if (!paused) {
            mBgAnimatorSet.start();
            if (mCountDown > 10) {
                setTextWithAnimation(mTvCountDown, String.valueOf(mCountDown));
            } else {
                setTextWithFinalAnimation(mTvCountDown, String.valueOf(mCountDown));
            }
        }
    }

    private void beatGreen() {
        if (!paused) {
            // The 300 ms vibration is slightly shorter than the 307 ms green stretch, so each buzz
            // ends before the next one starts.
            mVibrator.vibrate(300);
            mRoot.setBackgroundColor(Color.GREEN);
        }
    }

    private void beatBlack() {
        if (!paused) {
            mRoot.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Called for MSG_END, 90 s after heinekenMoment started the flash phase.
     */
    private void end() {
        finish();
    }

}
