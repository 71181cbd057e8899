package support;

import android.os.Bundle;

/**
 * Handed in by the app to receive each pulled push after it is handled.
 */
public interface MessageListener {
    void onMessage(Bundle message);
}
