package com.mivilia.hgr.background;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Random;

import static org.junit.Assert.assertEquals;

/**
 * StepDetector on accelerometer readings at 50 Hz from a tilted phone with sensor noise: walking
 * gives one step a stride, standing still none.
 */
@RunWith(RobolectricTestRunner.class)
public class StepDetectorTest {

    @Test
    public void countsStridesNotNoise() {
        // Ten strides in 5 s, each lifting the acceleration 3 m/s² above gravity and back below it.
        assertEquals(10, steps(3f));
        assertEquals(0, steps(0f));
    }

    private static int steps(float stride) {
        StepDetector detector = new StepDetector();
        int[] steps = {0};
        detector.addStepListener(() -> steps[0]++);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Random noise = new Random(1);
        for (int i = 0; i < 250; i++) {
            double size = SensorManager.GRAVITY_EARTH + stride * Math.sin(2 * Math.PI * 2 * i / 50.0);
            float[] values = {(float) (noise.nextGaussian() * 0.1), (float) (size * 0.5 + noise.nextGaussian() * 0.1),
                    (float) (size * 0.866 + noise.nextGaussian() * 0.1)};
            detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        return steps[0];
    }
}
