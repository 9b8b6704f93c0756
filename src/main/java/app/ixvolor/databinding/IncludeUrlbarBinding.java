/*
 * Holds typed references to the views of the include_urlbar layout, so callers don't look them up
 * themselves. The inflate methods build the layout and hand the new root to bind; a caller that
 * already has a root can call bind directly. bind finds each child by ID and throws a
 * NullPointerException naming the first required view it can't find. Otherwise it builds the
 * instance through the private constructor, so every binding holds all required views.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeUrlbarBinding implements ViewBinding {
  /**
   * This is the same LinearLayout object as urlBar, because bind casts the root view for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addressDomain;

  @NonNull
  public final EditText addressInput;

  @NonNull
  public final ImageView addressLock;

  @NonNull
  public final ImageButton btnBonus;

  @NonNull
  public final ImageButton btnChromeBack;

  @NonNull
  public final Button btnProfile;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final TextView loadingDots;

  /**
   * Null when the layout has no such view, because bind skips the null check for it. The same
   * holds for navSettings, navSources and navStart.
   */
  @Nullable
  public final Button navRecommend;

  @Nullable
  public final Button navSettings;

  @Nullable
  public final Button navSources;

  @Nullable
  public final Button navStart;

  @NonNull
  public final View profileDot;

  /**
   * This is the root view itself, not a child.
   */
  @NonNull
  public final LinearLayout urlBar;

  @NonNull
  public final LinearLayout urlField;

  private IncludeUrlbarBinding(@NonNull LinearLayout rootView, @NonNull TextView addressDomain,
      @NonNull EditText addressInput, @NonNull ImageView addressLock,
      @NonNull ImageButton btnBonus, @NonNull ImageButton btnChromeBack,
      @NonNull Button btnProfile, @NonNull ImageButton btnSearch, @NonNull TextView loadingDots,
      @Nullable Button navRecommend, @Nullable Button navSettings, @Nullable Button navSources,
      @Nullable Button navStart, @NonNull View profileDot, @NonNull LinearLayout urlBar,
      @NonNull LinearLayout urlField) {
    this.rootView = rootView;
    this.addressDomain = addressDomain;
    this.addressInput = addressInput;
    this.addressLock = addressLock;
    this.btnBonus = btnBonus;
    this.btnChromeBack = btnChromeBack;
    this.btnProfile = btnProfile;
    this.btnSearch = btnSearch;
    this.loadingDots = loadingDots;
    this.navRecommend = navRecommend;
    this.navSettings = navSettings;
    this.navSources = navSources;
    this.navStart = navStart;
    this.profileDot = profileDot;
    this.urlBar = urlBar;
    this.urlField = urlField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeUrlbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeUrlbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed while not attaching so the inflater can give the root layout params
    // that fit that parent. Attaching happens by hand below and needs a non-null parent.
    View root = inflater.inflate(R.layout.include_urlbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeUrlbarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required lookup stores its ID in id before searching, so a break leaves id naming the
    // missing view. For example, if addressInput is absent, id holds R.id.addressInput and the
    // message below names that resource.
    missingId: {
      id = R.id.addressDomain;
      TextView addressDomain = ViewBindings.findChildViewById(rootView, id);
      if (addressDomain == null) {
        break missingId;
      }

      id = R.id.addressInput;
      EditText addressInput = ViewBindings.findChildViewById(rootView, id);
      if (addressInput == null) {
        break missingId;
      }

      id = R.id.addressLock;
      ImageView addressLock = ViewBindings.findChildViewById(rootView, id);
      if (addressLock == null) {
        break missingId;
      }

      id = R.id.btnBonus;
      ImageButton btnBonus = ViewBindings.findChildViewById(rootView, id);
      if (btnBonus == null) {
        break missingId;
      }

      id = R.id.btnChromeBack;
      ImageButton btnChromeBack = ViewBindings.findChildViewById(rootView, id);
      if (btnChromeBack == null) {
        break missingId;
      }

      id = R.id.btnProfile;
      Button btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.loadingDots;
      TextView loadingDots = ViewBindings.findChildViewById(rootView, id);
      if (loadingDots == null) {
        break missingId;
      }

      // The navigation buttons are optional and may be absent from the layout.
      id = R.id.navRecommend;
      // Each optional lookup overwrites id, which does no harm because the next required lookup
      // sets it again before any break.
      Button navRecommend = ViewBindings.findChildViewById(rootView, id);

      id = R.id.navSettings;
      Button navSettings = ViewBindings.findChildViewById(rootView, id);

      id = R.id.navSources;
      Button navSources = ViewBindings.findChildViewById(rootView, id);

      id = R.id.navStart;
      Button navStart = ViewBindings.findChildViewById(rootView, id);

      id = R.id.profileDot;
      View profileDot = ViewBindings.findChildViewById(rootView, id);
      if (profileDot == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      LinearLayout urlBar = (LinearLayout) rootView;

      id = R.id.urlField;
      LinearLayout urlField = ViewBindings.findChildViewById(rootView, id);
      if (urlField == null) {
        break missingId;
      }

      // Reached only when every required lookup found its view.
      return new IncludeUrlbarBinding((LinearLayout) rootView, addressDomain, addressInput,
          addressLock, btnBonus, btnChromeBack, btnProfile, btnSearch, loadingDots, navRecommend,
          navSettings, navSources, navStart, profileDot, urlBar, urlField);
    }
    // getResourceName turns the saved numeric ID into its resource name for the message. It throws
    // Resources.NotFoundException if the root's resources don't know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
