/*
 * Binds the splash layout's views into final public fields. inflate builds the tree from
 * R.layout.activity_splash and hands the root to bind, which finds each required view by id and
 * throws naming the first one absent. The root FrameLayout is exposed both through getRoot and as
 * splashRoot.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView banana;

  /**
   * Typed as plain View, so any view class under R.id.burst passes the lookup.
   */
  @NonNull
  public final View burst;

  @NonNull
  public final FrameLayout splashRoot;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView banana,
      @NonNull View burst, @NonNull FrameLayout splashRoot, @NonNull TextView status,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.banana = banana;
    this.burst = burst;
    this.splashRoot = splashRoot;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only lends layout params, so it must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.banana;
      ImageView banana = ViewBindings.findChildViewById(rootView, id);
      if (banana == null) {
        break missingId;
      }

      id = R.id.burst;
      View burst = ViewBindings.findChildViewById(rootView, id);
      if (burst == null) {
        break missingId;
      }

      // splashRoot is the root itself; findChildViewById searches only descendants, so the root is
      // cast rather than looked up, and a root that is not a FrameLayout throws
      // ClassCastException.
      FrameLayout splashRoot = (FrameLayout) rootView;

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ActivitySplashBinding((FrameLayout) rootView, banana, burst, splashRoot, status,
          title);
    }
    // Example: if R.id.status is missing, the banana and burst checks have already passed, id
    // holds R.id.status, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
