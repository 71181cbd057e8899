/*
 * Checks the two activity result contracts. RequestMultiplePermissions builds its request intent,
 * answers at once when nothing is asked or everything is already granted, and turns grant arrays
 * into a permission-to-boolean map. StartActivityForResult passes its intent through and wraps the
 * returned code and data.
 */
package app.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application context = RuntimeEnvironment.getApplication();
    private final RequestMultiplePermissions permissions = new RequestMultiplePermissions();

    @Test
    public void multiplePermissionsAreRequestedAndAnswered() {
        Intent request = permissions.createIntent(context, new String[]{CAMERA, LOCATION});
        // The permissions travel under the androidx PERMISSIONS extra, in the order given.
        assertArrayEquals(new String[]{CAMERA, LOCATION},
                request.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));

        // An empty request gets an immediate empty map. With neither permission granted, null
        // means there is no synchronous answer and the system must be asked.
        assertTrue(permissions.getSynchronousResult(context, new String[0]).getValue().isEmpty());
        assertNull(permissions.getSynchronousResult(context, new String[]{CAMERA, LOCATION}));
        shadowOf(context).grantPermissions(CAMERA, LOCATION);
        assertEquals(Map.of(CAMERA, true, LOCATION, true),
                permissions.getSynchronousResult(context, new String[]{CAMERA, LOCATION, CAMERA}).getValue());

        Intent answer = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{CAMERA, LOCATION})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[]{0, -1});
        assertEquals(Map.of(CAMERA, true, LOCATION, false), permissions.parseResult(Activity.RESULT_OK, answer));
        // A cancelled result or a missing intent yields an empty map rather than null.
        assertTrue(permissions.parseResult(Activity.RESULT_CANCELED, answer).isEmpty());
        assertTrue(permissions.parseResult(Activity.RESULT_OK, null).isEmpty());
    }

    @Test
    public void startActivityForResultPassesTheIntentAndWrapsTheResult() {
        StartActivityForResult contract = new StartActivityForResult();
        Intent intent = new Intent("open");
        Intent data = new Intent("result");

        // createIntent returns the very same Intent instance, not a copy.
        assertSame(intent, contract.createIntent(context, intent));
        ActivityResult result = contract.parseResult(Activity.RESULT_OK, data);

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertSame(data, result.getData());
    }
}
