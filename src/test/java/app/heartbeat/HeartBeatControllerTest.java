/*
 * Builds the heartbeat controller through a ComponentContainer with the application context and an
 * empty consumer, then checks the daily codes. A tag's first call today is COMBINED. A repeat the
 * same day is NONE, and a new tag after the global beat is SDK only. Rewinding the global
 * timestamp by a day gives GLOBAL, and rewinding both the global and the tag timestamps gives
 * COMBINED again.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import app.heartbeat.HeartBeatInfo.HeartBeatCode;

import components.ComponentContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {

    @Test
    public void heartbeatsAreDueOncePerDayPerTagAndGlobally() {
        Context context = RuntimeEnvironment.getApplication();
        HeartBeatInfo info = new ComponentContainer()
                .add(Context.class, context)
                .addToSet(HeartBeatConsumer.class, new HeartBeatConsumer() { })
                .create(DefaultHeartBeatController.component());

        assertEquals(HeartBeatCode.COMBINED, info.getHeartBeatCode("fire-app"));
        assertEquals(HeartBeatCode.NONE, info.getHeartBeatCode("fire-app"));
        assertEquals(HeartBeatCode.SDK, info.getHeartBeatCode("fire-push"));

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day before now.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        SharedPreferences stored = context.getSharedPreferences(HeartBeatStorage.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the next getHeartBeatCode reads the rewound time.
        stored.edit().putLong(HeartBeatStorage.GLOBAL_KEY, yesterday).commit();
        assertEquals(HeartBeatCode.GLOBAL, info.getHeartBeatCode("fire-app"));

        stored.edit().putLong(HeartBeatStorage.GLOBAL_KEY, yesterday)
                .putLong(HeartBeatStorage.SDK_KEY_PREFIX + "fire-push", yesterday).commit();
        assertEquals(HeartBeatCode.COMBINED, info.getHeartBeatCode("fire-push"));
    }
}
