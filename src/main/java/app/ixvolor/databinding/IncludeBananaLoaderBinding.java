/*
 * Holds typed references to the views of the loader layout, whose FrameLayout root has one
 * TextView child looked up by id. Both inflate overloads end in bind, which casts the root, looks
 * up the child and passes both to the private constructor, so bind is the only path that creates
 * an instance and the only place the layout is checked.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeBananaLoaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same instance as rootView and getRoot, taken by casting the root rather than by looking it up.
   */
  @NonNull
  public final FrameLayout bananaLoader;

  @NonNull
  public final TextView bananaLoaderIcon;

  private IncludeBananaLoaderBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout bananaLoader, @NonNull TextView bananaLoaderIcon) {
    this.rootView = rootView;
    this.bananaLoader = bananaLoader;
    this.bananaLoaderIcon = bananaLoaderIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeBananaLoaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeBananaLoaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded: the parent only supplies layout params here, and adding the
    // view happens separately, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.include_banana_loader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeBananaLoaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    FrameLayout bananaLoader = (FrameLayout) rootView;

    int id;
    missingId: {
      id = R.id.bananaLoaderIcon;
      TextView bananaLoaderIcon = ViewBindings.findChildViewById(rootView, id);
      if (bananaLoaderIcon == null) {
        break missingId;
      }

      return new IncludeBananaLoaderBinding((FrameLayout) rootView, bananaLoader, bananaLoaderIcon);
    }
    // Reached only after the break, with id still holding R.id.bananaLoaderIcon, so the message
    // carries that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
