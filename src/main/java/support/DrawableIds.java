/*
 * Copies drawable resource ids from R.drawable into static int constants so other code can refer
 * to them through this class. The private constructor means the class is never instantiated.
 */
package support;

/**
 * The drawables of the push and in-app layouts.
 */
public final class DrawableIds {
    private DrawableIds() {
    }

    public static final int playIcon = R.drawable.play_icon;
    public static final int previousArrow = R.drawable.previous_arrow;
    public static final int nextArrow = R.drawable.next_arrow;
    public static final int sliderBackgroundLight = R.drawable.slider_background_light;
    public static final int sliderBackgroundDark = R.drawable.slider_background_dark;
    public static final int imagePlaceholder = R.drawable.image_placeholder;
    public static final int in_app_modal_notification_button = R.drawable.in_app_modal_notification_button;
}
