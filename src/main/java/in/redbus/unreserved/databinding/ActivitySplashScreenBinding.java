/*
 * Binds the splash screen layout to typed fields. inflate builds the view tree from the layout
 * resource, then bind finds the image, progress bar and country text children under the root. The
 * root itself also serves as the constrainLayoutSplash field. Callers reach the views through the
 * public final fields or getRoot. A layout lacking any of the three children makes bind throw
 * rather than return a partial binding.
 */
package in.redbus.unreserved.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.redbus.unreserved.R;

public final class ActivitySplashScreenBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout constrainLayoutSplash;
    @NonNull
    public final ImageView imageSplash;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView textCountryName;

    private ActivitySplashScreenBinding(@NonNull ConstraintLayout rootView,
                                        @NonNull ConstraintLayout constrainLayoutSplash, @NonNull ImageView imageSplash,
                                        @NonNull ProgressBar progressBar, @NonNull TextView textCountryName) {
        this.rootView = rootView;
        this.constrainLayoutSplash = constrainLayoutSplash;
        this.imageSplash = imageSplash;
        this.progressBar = progressBar;
        this.textCountryName = textCountryName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, no container supplies layout params and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false still lets it supply layout params. Attaching is done by hand
        // below, so the returned binding wraps the inflated view rather than the parent.
        View root = inflater.inflate(R.layout.activity_splash_screen, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashScreenBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId:
        {
            // The root doubles as constrainLayoutSplash, so the layout's top element must be a
            // ConstraintLayout or this cast throws ClassCastException.
            ConstraintLayout constrainLayoutSplash = (ConstraintLayout) rootView;

            // id is assigned before each lookup so that, after a break, it still names the view
            // that was not found.
            id = R.id.image_splash;
            ImageView imageSplash = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageSplash == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.text_country_name;
            TextView textCountryName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textCountryName == null) {
                break missingId;
            }

            return new ActivitySplashScreenBinding(((ConstraintLayout) rootView), constrainLayoutSplash, imageSplash,
                progressBar, textCountryName);
        }
        // Example: if the progress bar is absent, id still holds R.id.progressBar, and the message
        // ends with that entry's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
