/*
 * Holds the three dialog style resource ids for in-app image, modal and web view messages, in a
 * class that cannot be instantiated.
 */
package support;

/**
 * The in-app dialog styles.
 */
public final class ResStyles {
    private ResStyles() {
    }

    public static final int InAppImageNotificationDialog = R.style.InAppImageNotificationDialog;
    public static final int InAppModalNotificationDialog = R.style.InAppModalNotificationDialog;
    public static final int InAppWebViewNotificationDialog = R.style.InAppWebViewNotificationDialog;
}
