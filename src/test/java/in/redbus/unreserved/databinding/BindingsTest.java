/*
 * Checks the view bindings under Robolectric. Inflating each layout wires every field to the view
 * with the matching id, and bind() on a tree that lacks a required child throws a
 * NullPointerException naming that child.
 */
package in.redbus.unreserved.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import in.redbus.unreserved.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bindingsInflateAndBindTheirLayouts() {
        RedirectScreenToRbappBinding redirect = RedirectScreenToRbappBinding.inflate(LayoutInflater.from(context));
        assertEquals(R.id.button2, redirect.button2.getId());
        assertEquals(R.id.introImage, redirect.introImage.getId());

        ActivitySplashScreenBinding splash = ActivitySplashScreenBinding.inflate(LayoutInflater.from(context));
        // The splash binding's root and its constrainLayoutSplash field must be one and the same
        // view.
        assertSame(splash.getRoot(), splash.constrainLayoutSplash);
        assertEquals(R.id.image_splash, splash.imageSplash.getId());
        assertEquals(R.id.progressBar, splash.progressBar.getId());
        assertEquals(R.id.text_country_name, splash.textCountryName.getId());
    }

    @Test
    public void bindingAViewWithoutARequiredChildNamesIt() {
        // A hand-built tree holding only button2, so introImage is absent when bind() looks it up.
        ConstraintLayout root = new ConstraintLayout(context);
        Button button = new Button(context);
        button.setId(R.id.button2);
        root.addView(button);

        NullPointerException missing = assertThrows(NullPointerException.class, () -> RedirectScreenToRbappBinding.bind(root));

        // The child is named by its full resource name, package then id type then entry, not by
        // its numeric id.
        assertEquals("Missing required view with ID: in.redbus.unreserved:id/introImage", missing.getMessage());
    }
}
