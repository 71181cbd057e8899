/*
 * Checks that setting a unique id moves the client to the visitor the tracker binds to that id.
 * The earlier anonymous id is kept under "dvid", the push token is sent again for the new visitor,
 * and a trigger queued only for that visitor reaches the custom-action listener.
 */
package com.nordalia.targetact.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;
import support.CustomActionListener;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void identifyingTakesTheKnownVisitorWithItsMessagesAndResendsTheToken() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        TargetActClient client = TargetActClient.getInstance();
        String anonymous = ClientProbe.visitorId();
        // getResult() needs the token task to have finished by this point, or the call fails.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Waits until the anonymous visitor has the token, so the later check for the known
        // visitor shows a second send rather than the first.
        Await.until("the token property", () -> StandIns.tracker().properties(anonymous).containsKey("_push_regid"));
        StandIns.tracker().bindUniqueId("user+42", "KnownVisitor0042");
        // Trigger T9 carries one custom_action with args {"deal":"9"}, and it is queued only for
        // the known visitor.
        StandIns.tracker().queueTrigger("KnownVisitor0042", new JSONObject().put("t", "T9").put("d", new JSONObject())
                .put("a", new JSONArray().put(new JSONObject().put("r", "custom_action").put("args", new JSONObject().put("deal", "9")))));
        List<String> customActions = new ArrayList<>();
        CustomActionListener listener = ClientProbe.recording(customActions);
        client.setCustomActionListener(listener);

        client.setUniqueId("user+42");

        Await.until("the known visitor id", () -> "KnownVisitor0042".equals(client.getStoredVisitorId(application)));
        SharedPreferences stored = application.getSharedPreferences("__nordalia", 0);
        assertEquals(anonymous, stored.getString("dvid", null));
        assertEquals("user+42", client.getStoredUniqueId(application));
        // The expected value is the same token with "1:" in front of it.
        Await.until("the token sent for the known visitor",
                () -> ("1:" + token).equals(StandIns.tracker().properties("KnownVisitor0042").get("_push_regid")));
        Await.until("the known visitor's in-app message", () -> customActions.contains("{\"deal\":\"9\"}"));
    }
}
