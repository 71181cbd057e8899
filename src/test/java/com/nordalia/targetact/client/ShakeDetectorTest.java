/*
 * Feeds ShakeDetector synthetic accelerometer readings at real wall-clock pauses and counts how
 * often its listener fires. One test walks through a sequence of steps and checks the running
 * count after each one. The steps are strong sideways readings alone, a flip that is too fast, too
 * few shakes before a flip, three shakes then a flip, and a round that has run out. Because the
 * pauses are real sleeps, the test takes more than ten seconds.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private final ShakeDetector detector = new ShakeDetector();
    private int shakes;

    /**
     * Sleeps before each reading so the detector sees a real time gap. The y axis is always 0.
     */
    private void sense(float x, float z, long pauseMillis) throws InterruptedException {
        Thread.sleep(pauseMillis);
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, z}).build();
        detector.onSensorChanged(event);
    }

    /**
     * A flip is z going from -9.5 to 9.5, with the pause before each reading.
     */
    private void flip(long pauseMillis) throws InterruptedException {
        sense(0, -9.5f, pauseMillis);
        sense(0, 9.5f, pauseMillis);
    }

    @Test
    public void onlyFlipThreeStrongShakesFlipCounts() throws Exception {
        detector.setListener(isShaked -> shakes++);

        for (int i = 0; i < 3; i++) {
            // In this test a shake is an x reading of 30 after a 350 ms pause.
            sense(30, 0, 350);
        }
        assertEquals("shakes without the flips", 0, shakes);

        // The flip below uses 20 ms pauses. The assertion treats it as too fast, so the three
        // shakes after it are not counted.
        sense(0, 9.5f, 150);
        flip(20);
        for (int i = 0; i < 3; i++) {
            sense(30, 0, 350);
        }
        flip(150);
        assertEquals("a flip too fast to count", 0, shakes);

        sense(30, 0, 350);
        sense(30, 0, 350);
        flip(150);
        assertEquals("two shakes", 0, shakes);

        sense(30, 0, 350);
        flip(150);
        // Only this step gives three shakes and then a flip at 150 ms, and the count reaches 1.
        assertEquals(1, shakes);

        flip(150);
        sense(30, 0, 350);
        flip(150);
        assertEquals("one shake in a new round", 1, shakes);

        // Waits just over ten seconds. Per the assertion message, the shakes after it belong to a
        // round that has run out.
        Thread.sleep(10_100);
        for (int i = 0; i < 3; i++) {
            sense(30, 0, 350);
        }
        flip(150);
        assertEquals("shakes after the round ran out", 1, shakes);
    }
}
