package app.ui.viewtags;

/**
 * A value kept on a view under ViewTagIds.tagId.
 */
public class TagValue {
}
