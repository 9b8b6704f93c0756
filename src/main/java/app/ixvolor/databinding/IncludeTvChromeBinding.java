/*
 * Binds the TV chrome layout, a LinearLayout root with nineteen child views found by id, including
 * image buttons, an address input, text views and the nested LinearLayouts and FrameLayout that
 * hold them. Either inflate overload ends in bind, which looks up each child in the alphabetical
 * order of its field name, casts the root when its turn comes and builds the instance through the
 * private constructor. The first child not found ends binding with a NullPointerException naming
 * its id, so an instance always carries every view.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeTvChromeBinding implements ViewBinding {
  /**
   * Returned by getRoot and shared with tvChrome, which is the same LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view here is set once by the private constructor and, given how bind builds
   * instances, is non-null after bind returns.
   */
  @NonNull
  public final TextView addressDomain;

  @NonNull
  public final EditText addressInput;

  @NonNull
  public final ImageView addressLock;

  @NonNull
  public final ImageButton btnBonus;

  @NonNull
  public final LinearLayout btnBrand;

  @NonNull
  public final ImageButton btnChromeBack;

  @NonNull
  public final ImageButton btnChromeForward;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final Button btnProfile;

  @NonNull
  public final LinearLayout btnProfileIcon;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final TextView loadingDots;

  @NonNull
  public final ImageView profileAvatar;

  @NonNull
  public final FrameLayout profileAvatarWrap;

  /**
   * Declared as plain View, so bind accepts any view type under this id without a cast failure.
   */
  @NonNull
  public final View profileDot;

  @NonNull
  public final TextView profileInitial;

  @NonNull
  public final TextView profileLabel;

  /**
   * Comes from casting the root rather than from a lookup, so it equals rootView.
   */
  @NonNull
  public final LinearLayout tvChrome;

  @NonNull
  public final LinearLayout tvChromeTop;

  @NonNull
  public final LinearLayout urlField;

  /**
   * Stores the views as given without checks; bind is the only caller and has already ensured each
   * is non-null.
   */
  private IncludeTvChromeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addressDomain, @NonNull EditText addressInput,
      @NonNull ImageView addressLock, @NonNull ImageButton btnBonus,
      @NonNull LinearLayout btnBrand, @NonNull ImageButton btnChromeBack,
      @NonNull ImageButton btnChromeForward, @NonNull ImageButton btnMore,
      @NonNull Button btnProfile, @NonNull LinearLayout btnProfileIcon,
      @NonNull ImageButton btnSearch, @NonNull TextView loadingDots,
      @NonNull ImageView profileAvatar, @NonNull FrameLayout profileAvatarWrap,
      @NonNull View profileDot, @NonNull TextView profileInitial, @NonNull TextView profileLabel,
      @NonNull LinearLayout tvChrome, @NonNull LinearLayout tvChromeTop,
      @NonNull LinearLayout urlField) {
    this.rootView = rootView;
    this.addressDomain = addressDomain;
    this.addressInput = addressInput;
    this.addressLock = addressLock;
    this.btnBonus = btnBonus;
    this.btnBrand = btnBrand;
    this.btnChromeBack = btnChromeBack;
    this.btnChromeForward = btnChromeForward;
    this.btnMore = btnMore;
    this.btnProfile = btnProfile;
    this.btnProfileIcon = btnProfileIcon;
    this.btnSearch = btnSearch;
    this.loadingDots = loadingDots;
    this.profileAvatar = profileAvatar;
    this.profileAvatarWrap = profileAvatarWrap;
    this.profileDot = profileDot;
    this.profileInitial = profileInitial;
    this.profileLabel = profileLabel;
    this.tvChrome = tvChrome;
    this.tvChromeTop = tvChromeTop;
    this.urlField = urlField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeTvChromeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root's XML layout params are not applied during
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeTvChromeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of the inflater call and done below only on request, after the parent
    // has lent its layout params; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.include_tv_chrome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeTvChromeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first; the first null result breaks here to the throw, with id naming
    // that view, e.g. a layout lacking btnMore but having everything before it fails with
    // btnMore's resource name.
    missingId: {
      id = R.id.addressDomain;
      // findChildViewById returns a generic type, cast to TextView at this assignment, so a view
      // of another type under this id throws ClassCastException, not the not-found error.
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

      id = R.id.btnBrand;
      LinearLayout btnBrand = ViewBindings.findChildViewById(rootView, id);
      if (btnBrand == null) {
        break missingId;
      }

      id = R.id.btnChromeBack;
      ImageButton btnChromeBack = ViewBindings.findChildViewById(rootView, id);
      if (btnChromeBack == null) {
        break missingId;
      }

      id = R.id.btnChromeForward;
      ImageButton btnChromeForward = ViewBindings.findChildViewById(rootView, id);
      if (btnChromeForward == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnProfile;
      Button btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.btnProfileIcon;
      LinearLayout btnProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileIcon == null) {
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

      id = R.id.profileAvatar;
      ImageView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileAvatarWrap;
      FrameLayout profileAvatarWrap = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarWrap == null) {
        break missingId;
      }

      id = R.id.profileDot;
      View profileDot = ViewBindings.findChildViewById(rootView, id);
      if (profileDot == null) {
        break missingId;
      }

      id = R.id.profileInitial;
      TextView profileInitial = ViewBindings.findChildViewById(rootView, id);
      if (profileInitial == null) {
        break missingId;
      }

      id = R.id.profileLabel;
      TextView profileLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileLabel == null) {
        break missingId;
      }

      // Taking the root by cast here cannot break out; a root that is not a LinearLayout throws
      // ClassCastException only when bind reaches this step, after the earlier lookups.
      LinearLayout tvChrome = (LinearLayout) rootView;

      id = R.id.tvChromeTop;
      LinearLayout tvChromeTop = ViewBindings.findChildViewById(rootView, id);
      if (tvChromeTop == null) {
        break missingId;
      }

      id = R.id.urlField;
      LinearLayout urlField = ViewBindings.findChildViewById(rootView, id);
      if (urlField == null) {
        break missingId;
      }

      // Passes the root twice, as rootView and as tvChrome, in the constructor's parameter order.
      return new IncludeTvChromeBinding((LinearLayout) rootView, addressDomain, addressInput,
          addressLock, btnBonus, btnBrand, btnChromeBack, btnChromeForward, btnMore, btnProfile,
          btnProfileIcon, btnSearch, loadingDots, profileAvatar, profileAvatarWrap, profileDot,
          profileInitial, profileLabel, tvChrome, tvChromeTop, urlField);
    }
    // getResourceName yields the id's package:type/entry name, such as app.ixvolor:id/urlField
    // when urlField is the view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
