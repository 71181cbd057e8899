package support;

import java.util.Map;

/**
 * Handed in by the app to hear the tracked events as they are pushed.
 */
public interface EventListener {
    void onEvent(String eventName, Map<String, Object> properties);
}
