/*
 * Binds the redirect screen layout to its button and intro image, following the same pattern as
 * the splash binding. inflate builds the view tree, and bind finds both children under a
 * ConstraintLayout root. If either child is missing, bind throws and names the absent id.
 */
package in.redbus.unreserved.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.redbus.unreserved.R;

public final class RedirectScreenToRbappBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button button2;

  @NonNull
  public final ImageView introImage;

  private RedirectScreenToRbappBinding(@NonNull ConstraintLayout rootView, @NonNull Button button2,
      @NonNull ImageView introImage) {
    this.rootView = rootView;
    this.button2 = button2;
    this.introImage = introImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RedirectScreenToRbappBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RedirectScreenToRbappBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens next, and only when
    // requested.
    View root = inflater.inflate(R.layout.redirect_screen_to_rbapp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RedirectScreenToRbappBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Lookup order decides which id the error reports: if both children are missing, button2 is
      // named.
      id = R.id.button2;
      Button button2 = (Button) ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.introImage;
      ImageView introImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (introImage == null) {
        break missingId;
      }

      // This cast assumes the layout's top element is a ConstraintLayout.
      return new RedirectScreenToRbappBinding((ConstraintLayout) rootView, button2, introImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
