/*
 * Checks that the client opens its developer dialog after a flip, shake, flip gesture on a device
 * with developer options and USB debugging on, motion-event metadata set to "yes" and an
 * accelerometer, and that the dialog lists the visitor id and company id. DeveloperDevice prepares
 * all of this before the app starts. sense() sleeps before each reading, so the gaps between
 * readings are real elapsed time.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.widget.TextView;

import in.redbus.unreserved.root.RedirectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import standins.HostedApp;
import support.InAppDialog;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
@Config(application = DevDialogTest.DeveloperDevice.class)
public class DevDialogTest {

    /** A device with developer settings and USB debugging on, and an accelerometer. */
    public static class DeveloperDevice extends HostedApp {
        /**
         * Every setting, metadata entry and sensor is put in place before super.onCreate(), so the
         * app's startup already finds them.
         */
        @Override
        public void onCreate() {
            // Writes 1 (on) for both the ADB and the developer-settings flags.
            Settings.Secure.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, 1);
            Settings.Secure.putInt(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.metaData.putString("NORDALIA_MOTION_EVENT", "yes");
            // Without a registered accelerometer there is no sensor to listen to, so no reading
            // would arrive.
            shadowOf(getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            super.onCreate();
        }
    }

    /**
     * Sleeps pauseMillis first, then hands one accelerometer event with values (x, y, z) to every
     * listener on the application's SensorManager.
     */
    private static void sense(float x, float y, float z, long pauseMillis) throws InterruptedException {
        Thread.sleep(pauseMillis);
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).sendSensorEventToListeners(event);
    }

    @Test
    public void flipShakeFlipOpensTheDeveloperDialog() throws Exception {
        // Waits for the client's visitor first, because the dialog text is checked against this
        // id.
        String visitorId = ClientProbe.visitorId();
        Robolectric.buildActivity(RedirectionActivity.class).setup();

        // A z of +9.5 and then -9.5 is roughly gravity with the device face up and then face down,
        // so these three readings 150 ms apart make a flip.
        sense(0, 0, 9.5f, 0);
        sense(0, 0, -9.5f, 150);
        sense(0, 0, 9.5f, 150);
        // Three strong sideways readings of 30 on x, each 350 ms apart, make the shake.
        for (int shake = 0; shake < 3; shake++) {
            sense(30, 0, 0, 350);
        }
        sense(0, 0, -9.5f, 150);
        sense(0, 0, 9.5f, 150);

        Await.until("the developer dialog", () -> ShadowDialog.getLatestDialog() instanceof InAppDialog);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(in.redbus.unreserved.R.id.in_app_dialog_details))
                .getText().toString();
        assertTrue(details.contains("Visitor id: " + visitorId));
        assertTrue(details.contains("Company id: unreserved-android"));
    }
}
