/*
 * Shows how far off an event is. After inflating its layout, init asks Event for a status from the
 * start and end times. It then shows or hides the progress wheel, the live label and the
 * count-down block to match that status. While counting, the wheel is filled to the share of a
 * three-day window still left, and the count-down reads the remaining hours, minutes or seconds;
 * while live, the wheel is full. The status is kept in a field for getStatus and is null until
 * init has run, and the clock is read only inside init, so the display refreshes only when init is
 * called again.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.Event;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.Date;

public class CountDownView extends RelativeLayout {
    /**
     * Null until init has run.
     */
    private Event.Status status;

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.widget_countdown_view, this, true);
    }

    public void init(Date startTime, Date endTime) {
        status = Event.getStatus(startTime, endTime);

        ProgressWheel wheel = (ProgressWheel) findViewById(R.id.wheel);
        TextView liveNow = (TextView) findViewById(R.id.live_now);
        LinearLayout countDown = (LinearLayout) findViewById(R.id.count_down);

        switch (status) {
            case TOO_EARLY:
                wheel.setVisibility(View.INVISIBLE);
                liveNow.setVisibility(View.INVISIBLE);
                countDown.setVisibility(View.INVISIBLE);
                break;
            case COUNTING:
                wheel.setVisibility(View.VISIBLE);
                liveNow.setVisibility(View.INVISIBLE);
                countDown.setVisibility(View.VISIBLE);

                wheel.setBarColor(getResources().getColor(R.color.text_white));
                wheel.setInstantProgress(getProgress(startTime));
                setTimeLeft(startTime);
                break;
            case LIVE_NOW:
                wheel.setVisibility(View.VISIBLE);
                liveNow.setVisibility(View.VISIBLE);
                countDown.setVisibility(View.INVISIBLE);

                wheel.setBarColor(getResources().getColor(R.color.heineken_green));
                wheel.setInstantProgress(1);
                break;
            case FINISHED:
                wheel.setVisibility(View.INVISIBLE);
                liveNow.setVisibility(View.INVISIBLE);
                countDown.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public Event.Status getStatus() {
        return status;
    }

    /**
     * Picks the largest unit with more than one whole unit left and truncates: 90 minutes left
     * gives 1 hrs, while exactly 60 minutes fails the strict hour test and gives 60 min. At one
     * second or less nothing is written, so both texts keep what they held before.
     */
    private void setTimeLeft(Date start) {
        TextView number = (TextView) findViewById(R.id.number);
        TextView unit = (TextView) findViewById(R.id.unit);

        long timeLeft = start.getTime() - System.currentTimeMillis();

        if (timeLeft > 60l * 60 * 1000) {
            number.setText(String.valueOf(timeLeft / (60l * 60 * 1000)));
            unit.setText(getResources().getString(R.string.hrs));
        } else if (timeLeft > 60l * 1000) {
            number.setText(String.valueOf(timeLeft / (60l * 1000)));
            unit.setText(getResources().getString(R.string.min));
        } else if (timeLeft > 1000) {
            number.setText(String.valueOf(timeLeft / 1000l));
            unit.setText(getResources().getString(R.string.sec));
        }
    }

    /**
     * Returns the time left as a share of three days, so 36 hours left gives 0.5; a start time
     * already past gives 0.
     */
    private float getProgress(Date start) {
        long timeLeft = start.getTime() - System.currentTimeMillis();

        if (timeLeft < 0) {
            return 0;
        } else {
            return timeLeft / (3f * 24 * 60 * 60 * 1000);
        }
    }
}
