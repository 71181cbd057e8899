/*
 * Checks that setTag stores its value under a keyed view tag, replaces the previous value, and
 * never touches the view's plain tag.
 */
package app.ui.viewtags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTagsTest {

    @Test
    public void theTagIsKeptUnderItsOwnIdAndReplaced() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        TagValue first = new TagValue();
        TagValue second = new TagValue();

        ViewTagsKt.setTag(view, first);
        assertSame(first, view.getTag(2131362305));
        ViewTagsKt.setTag(view, second);

        assertSame(second, view.getTag(2131362305));
        // Only the keyed slot was written, so the unkeyed tag stays null.
        assertNull(view.getTag());
        // Confirms that tagId resolves to the view_tag resource entry.
        assertEquals("view_tag", context.getResources().getResourceEntryName(ViewTagIds.tagId));
    }
}
