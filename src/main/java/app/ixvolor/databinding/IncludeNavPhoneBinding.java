/*
 * Binds the phone navigation layout, a LinearLayout root holding four buttons found by id. The two
 * inflate overloads both finish in bind, which looks up each button in turn, casts the root and
 * builds the instance through the private constructor. The first button not found aborts binding
 * with an exception naming its id.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeNavPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button navRecommend;

  /**
   * Alias of rootView produced by a cast, so navRow and getRoot return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout navRow;

  @NonNull
  public final Button navSettings;

  @NonNull
  public final Button navSources;

  @NonNull
  public final Button navStart;

  private IncludeNavPhoneBinding(@NonNull LinearLayout rootView, @NonNull Button navRecommend,
      @NonNull LinearLayout navRow, @NonNull Button navSettings, @NonNull Button navSources,
      @NonNull Button navStart) {
    this.rootView = rootView;
    this.navRecommend = navRecommend;
    this.navRow = navRow;
    this.navSettings = navSettings;
    this.navSources = navSources;
    this.navStart = navStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeNavPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeNavPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the root's layout params; the view is added afterwards
    // only when attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.include_nav_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeNavPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its lookup, so when a break leaves the block id names the view
    // not found: with navSettings found but navSources absent, the exception text ends in the
    // resource name of navSources, such as app.ixvolor:id/navSources.
    missingId: {
      id = R.id.navRecommend;
      Button navRecommend = ViewBindings.findChildViewById(rootView, id);
      if (navRecommend == null) {
        break missingId;
      }

      LinearLayout navRow = (LinearLayout) rootView;

      id = R.id.navSettings;
      Button navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.navSources;
      Button navSources = ViewBindings.findChildViewById(rootView, id);
      if (navSources == null) {
        break missingId;
      }

      id = R.id.navStart;
      Button navStart = ViewBindings.findChildViewById(rootView, id);
      if (navStart == null) {
        break missingId;
      }

      return new IncludeNavPhoneBinding((LinearLayout) rootView, navRecommend, navRow, navSettings,
          navSources, navStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
