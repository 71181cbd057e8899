/*
 * Holds the resource id under which a view keeps its tag value.
 */
package app.ui.viewtags;

import in.redbus.unreserved.R;

public final class ViewTagIds {

    public static final int tagId = R.id.view_tag;
}
