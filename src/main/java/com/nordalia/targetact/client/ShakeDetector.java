/*
 * Detects a gesture made of a flip, a vigorous shake and a second flip, and reports it through
 * ShakeListener.onShake(true). In state 0 or 2 it watches for the phone going face up (z between 9
 * and 10) after face down (z between -10 and -9). The first such flip moves to state 1, where
 * three accelerations above 2.7 g lead to state 2, and the next completed flip fires the listener.
 * A round not finished within 10 s of its first flip resets to state 0. setListener needs to be
 * called before events are delivered.
 */
package com.nordalia.targetact.client;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    private int state = 0;
    private int phase = 0; // 0: None, 1: Up, 2: Down

    /**
     * Flips completed in the current round; reaching 2 fires the listener and resets the round.
     */
    private int shakeEvents = 0;

    private float lastAcceleration = 0;
    private int pendingCount = 0;
    private boolean shaking = false;

    /**
     * True while flips are being tracked, false during the shake stage.
     */
    private boolean armed = true;
    /**
     * Time of the last accepted flip or shake, shared by both stages, so the first shake has to
     * come at least 300 ms after the flip that entered state 1.
     */
    private long lastEventTime;
    private int shakeCount;
    // When the flip that began the current round completed.
    private long timestamp;

    private ShakeListener listener;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    public void setListener(ShakeListener listener) {
       this.listener = listener;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (armed && (state == 0 || state == 2)) {
            long curTime = System.currentTimeMillis();
            // Flip readings are sampled at most once every 100 ms.
            if ((lastEventTime + 100) > curTime) {
                return;
            }
            float z = event.values[2]; // add abs() around event.values[2] if phone is flipped

            if (z > 9 && z < 10) {
                // Example: face up (phase 1), face down (phase 2), then face up again counts the
                // first flip and enters state 1; in state 2 shaking is false again, so the next
                // down-up flip raises shakeEvents to 2.
                boolean wasReset = !shaking && phase == 2;
                if (wasReset) {
                    shaking = true;
                    shakeEvents++;
                    armed = false;
                    state = 1;
                    shakeCount = 0;
                    timestamp = System.currentTimeMillis();
                }
                phase = 1;
                lastEventTime = curTime;
            } else if (z > -10 && z < -9 && phase == 1) {
                lastEventTime = curTime;
                phase = 2;
            }

            if (shakeEvents == 2) {
                listener.onShake(true);
                state = 0;
                shakeEvents = 0;
                shaking = false;
                armed = true;
            }

            // The 10 s limit also applies while waiting for flips; timestamp stays 0 until the
            // first flip, which skips the check.
            if (timestamp != 0) {
                long eventTime = System.currentTimeMillis();
                if ((eventTime - timestamp) > 10000) {
                    state = 0;
                    shakeEvents = 0;
                    shaking = false;
                    armed = true;
                }
            }
        } else if (state == 1 && !armed && listener != null) {
            // A shake stage not finished within 10 s of its flip starts over.
            if ((System.currentTimeMillis() - timestamp) > 10000) {
                state = 0;
                shakeEvents = 0;
                shaking = false;
                armed = true;
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > 2.7f) {
                long curTime = System.currentTimeMillis();
                // ignore shake events too close to each other (300ms)
                if (lastEventTime + 300 > curTime) {
                    return;
                }

                // Shakes more than 3 s apart restart the count, so the three hard shakes must each
                // come between 300 ms and 3 s after the previous one.
                if (lastEventTime + 3000 < curTime) {
                    shakeCount = 0;
                }


                lastEventTime = curTime;
                shakeCount++;
                // The third counted shake ends the stage and re-arms flip tracking for the second
                // flip.
                if (shakeCount > 2) {
                    state = 2;
                    armed = true;
                    shaking = false;
                }
            }
        }
    }

    public interface ShakeListener {
         void onShake(boolean isShaked);
    }
}
