/*
 * Holds the generated layout resource ids for the push notification views and the in-app dialogs
 * as int constants, in a class that the private constructor keeps from being instantiated.
 */
package support;

/**
 * The push and in-app layouts.
 */
public final class RemoteLayouts {
    private RemoteLayouts() {
    }

    public static final int customBig = R.layout.push_custom_big;
    public static final int customSmall = R.layout.push_custom_small;
    public static final int gif = R.layout.push_gif;
    public static final int banner = R.layout.push_banner;
    public static final int slider = R.layout.push_slider;
    public static final int carousel = R.layout.push_carousel;
    public static final int notification_dialog = R.layout.notification_dialog;
    public static final int webview_notification_dialog = R.layout.webview_notification_dialog;
}
