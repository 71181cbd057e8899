package support;

/**
 * Handed in by the app to hear custom actions from in-app triggers and the names of received
 * pushes.
 */
public interface CustomActionListener {
    void onCustomAction(String args);

    void onPushReceived(String pushName);
}
