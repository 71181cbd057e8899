package handlers;

import android.content.Context;
import android.os.Bundle;

/**
 * Takes a pulled push. Returning true marks it received, so it is not handed out again.
 */
public interface MessageReceivedHandler {
    boolean onMessageReceived(Context context, Bundle extras);
}
