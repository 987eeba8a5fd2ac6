package com.mivilia.hgr.background;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts steps from the accelerometer: one step each time the size of the acceleration rises
 * STEP_THRESHOLD above gravity, re-armed once it falls back below gravity. The size does not
 * depend on how the phone is held, and a phone lying still stays at gravity.
 */
public class StepDetector implements SensorEventListener {

    /**
     * m/s² above gravity that a stride's peak reaches.
     */
    private static final float STEP_THRESHOLD = 1.5f;

    private List<StepListener> mStepListeners = new ArrayList<StepListener>();
    private boolean mInPeak;

    public void addStepListener(StepListener listener) {
        mStepListeners.add(listener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;

        if (!mInPeak && acceleration > STEP_THRESHOLD) {
            mInPeak = true;
            for (StepListener listener : mStepListeners) {
                listener.onStep();
            }
        } else if (mInPeak && acceleration < 0) {
            mInPeak = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface StepListener {
        void onStep();
    }
}
