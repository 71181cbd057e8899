/*
 * Exposes the view ids used inside the push and in-app layouts as plain int constants. Each
 * constant is set from the R.id field of the same name, so code can reach those views through this
 * one class.
 */
package support;

/**
 * The view ids of the push and in-app layouts.
 */
public final class ResIds {
    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private ResIds() {
    }

    /**
     * Each field names an R.id entry that must exist in the module's resources. Removing or
     * renaming a view id in the layout XML makes this line fail to compile rather than fail at
     * runtime.
     */
    public static final int actionButton1 = R.id.actionButton1;
    public static final int actionButton2 = R.id.actionButton2;
    public static final int actionButton3 = R.id.actionButton3;
    /**
     * A field here does not tie its id to one layout. Android ids are shared by name, so the same
     * value finds the view in whichever inflated layout declares it, and findViewById returns null
     * when the searched hierarchy lacks it.
     */
    public static final int actionButtons = R.id.actionButtons;
    public static final int actionButtonsPlaceholder = R.id.actionButtonsPlaceholder;
    public static final int action_button = R.id.action_button;
    public static final int bannerActions = R.id.bannerActions;
    public static final int bannerActionsOne = R.id.bannerActionsOne;
    public static final int bannerActionsThree = R.id.bannerActionsThree;
    public static final int bannerActionsTwo = R.id.bannerActionsTwo;
    public static final int bannerImage = R.id.bannerImage;
    public static final int bigImage = R.id.bigImage;
    public static final int bigStrip = R.id.bigStrip;
    public static final int button_background = R.id.button_background;
    public static final int carouselBackground = R.id.carouselBackground;
    public static final int carouselCaption = R.id.carouselCaption;
    public static final int carouselIcon = R.id.carouselIcon;
    public static final int carouselImage = R.id.carouselImage;
    public static final int carouselNextImage = R.id.carouselNextImage;
    public static final int carouselNoCaption = R.id.carouselNoCaption;
    public static final int carouselPreviousImage = R.id.carouselPreviousImage;
    /**
     * Every field name equals its resource name, whether the resource uses snake_case or
     * camelCase. Keep them equal when adding ids, as the rest of the class does.
     */
    public static final int close_button = R.id.close_button;
    public static final int customMessage = R.id.customMessage;
    public static final int customTitle = R.id.customTitle;
    public static final int full_image = R.id.full_image;
    public static final int gifBackground = R.id.gifBackground;
    public static final int gifImage = R.id.gifImage;
    public static final int gifPlayIcon = R.id.gifPlayIcon;
    public static final int headerIcon = R.id.headerIcon;
    public static final int headerTitle = R.id.headerTitle;
    public static final int image_close_button = R.id.image_close_button;
    public static final int largeIcon = R.id.largeIcon;
    public static final int message = R.id.message;
    public static final int modal_context = R.id.modal_context;
    public static final int modal_layout = R.id.modal_layout;
    public static final int modal_title = R.id.modal_title;
    public static final int nextButton = R.id.nextButton;
    public static final int notification_main_layout = R.id.notification_main_layout;
    public static final int oneButtonFirst = R.id.oneButtonFirst;
    public static final int openTitle = R.id.openTitle;
    public static final int previousButton = R.id.previousButton;
    public static final int sliderBackground = R.id.sliderBackground;
    public static final int sliderCaption = R.id.sliderCaption;
    public static final int sliderContent = R.id.sliderContent;
    public static final int sliderFirstFrame = R.id.sliderFirstFrame;
    public static final int sliderImage = R.id.sliderImage;
    public static final int sliderNextCaption = R.id.sliderNextCaption;
    public static final int sliderNextImage = R.id.sliderNextImage;
    public static final int sliderNextSubtitle = R.id.sliderNextSubtitle;
    public static final int sliderNextTitle = R.id.sliderNextTitle;
    public static final int sliderSecondFrame = R.id.sliderSecondFrame;
    public static final int sliderSubtitle = R.id.sliderSubtitle;
    public static final int sliderTitle = R.id.sliderTitle;
    public static final int smallIcon = R.id.smallIcon;
    public static final int smallStrip = R.id.smallStrip;
    public static final int strip_context = R.id.strip_context;
    public static final int strip_image = R.id.strip_image;
    public static final int strip_layout = R.id.strip_layout;
    public static final int strip_title = R.id.strip_title;
    public static final int subText = R.id.subText;
    public static final int threeButtonsFirst = R.id.threeButtonsFirst;
    public static final int threeButtonsSecond = R.id.threeButtonsSecond;
    public static final int threeButtonsThird = R.id.threeButtonsThird;
    public static final int title = R.id.title;
    public static final int twoButtonsFirst = R.id.twoButtonsFirst;
    public static final int twoButtonsSecond = R.id.twoButtonsSecond;
    public static final int web_view = R.id.web_view;
}
