/*
 * Stores a TagValue on a view under the shared tag id from ViewTagIds.
 */
package app.ui.viewtags;

import android.view.View;

public final class ViewTagsKt {
    public static final void setTag(View view, TagValue tagValue) {
        view.setTag(ViewTagIds.tagId, tagValue);
    }
}
