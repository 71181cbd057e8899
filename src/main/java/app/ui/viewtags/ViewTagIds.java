package app.ui.viewtags;

public final class ViewTagIds {

    /**
     * Key for View.setTag(int, Object), which only accepts application resource IDs.
     */
    public static final int tagId = 2131362305;
}
