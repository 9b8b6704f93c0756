/*
 * Gives typed access to the twenty-one views of the paywall dialog layout under a FrameLayout
 * root. Both inflate overloads pass the built tree to bind, which looks up each view by id. A
 * missing required view ends the lookup and throws with that view's name. Three optional ones,
 * paywallLater, paywallRoot and paywallScroll, are stored as null when absent. Callers must
 * null-check those three fields; every other field is non-null in a returned binding.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class DialogPaywallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button paywallBuyYearly;

  @NonNull
  public final LinearLayout paywallCheckout;

  @NonNull
  public final Button paywallChoose;

  @NonNull
  public final ImageButton paywallClose;

  @NonNull
  public final EditText paywallCode;

  @NonNull
  public final EditText paywallEmail;

  @NonNull
  public final TextView paywallFreeMonth;

  /**
   * Null when the inflated layout has no view with this id; bind does not treat its absence as an
   * error.
   */
  @Nullable
  public final Button paywallLater;

  @NonNull
  public final LinearLayout paywallLogin;

  @NonNull
  public final Button paywallQuit;

  @NonNull
  public final Button paywallRequestCode;

  /**
   * Nullable like paywallLater; holds a LinearLayout only if the layout defines this id, so code
   * using it must handle null.
   */
  @Nullable
  public final LinearLayout paywallRoot;

  /**
   * Also null when absent; a view with this id must be a ScrollView or bind fails with
   * ClassCastException.
   */
  @Nullable
  public final ScrollView paywallScroll;

  @NonNull
  public final TextView paywallSetup;

  @NonNull
  public final Button paywallSignIn;

  @NonNull
  public final TextView paywallStatus;

  @NonNull
  public final EditText paywallVoucher;

  @NonNull
  public final TextView paywallVoucherNote;

  @NonNull
  public final TextView paywallYearly;

  @NonNull
  public final LinearLayout paywallYearlyCard;

  @NonNull
  public final TextView paywallYearlyEquiv;

  private DialogPaywallBinding(@NonNull FrameLayout rootView, @NonNull Button paywallBuyYearly,
      @NonNull LinearLayout paywallCheckout, @NonNull Button paywallChoose,
      @NonNull ImageButton paywallClose, @NonNull EditText paywallCode,
      @NonNull EditText paywallEmail, @NonNull TextView paywallFreeMonth,
      @Nullable Button paywallLater, @NonNull LinearLayout paywallLogin,
      @NonNull Button paywallQuit, @NonNull Button paywallRequestCode,
      @Nullable LinearLayout paywallRoot, @Nullable ScrollView paywallScroll,
      @NonNull TextView paywallSetup, @NonNull Button paywallSignIn,
      @NonNull TextView paywallStatus, @NonNull EditText paywallVoucher,
      @NonNull TextView paywallVoucherNote, @NonNull TextView paywallYearly,
      @NonNull LinearLayout paywallYearlyCard, @NonNull TextView paywallYearlyEquiv) {
    this.rootView = rootView;
    this.paywallBuyYearly = paywallBuyYearly;
    this.paywallCheckout = paywallCheckout;
    this.paywallChoose = paywallChoose;
    this.paywallClose = paywallClose;
    this.paywallCode = paywallCode;
    this.paywallEmail = paywallEmail;
    this.paywallFreeMonth = paywallFreeMonth;
    this.paywallLater = paywallLater;
    this.paywallLogin = paywallLogin;
    this.paywallQuit = paywallQuit;
    this.paywallRequestCode = paywallRequestCode;
    this.paywallRoot = paywallRoot;
    this.paywallScroll = paywallScroll;
    this.paywallSetup = paywallSetup;
    this.paywallSignIn = paywallSignIn;
    this.paywallStatus = paywallStatus;
    this.paywallVoucher = paywallVoucher;
    this.paywallVoucherNote = paywallVoucherNote;
    this.paywallYearly = paywallYearly;
    this.paywallYearlyCard = paywallYearlyCard;
    this.paywallYearlyEquiv = paywallYearlyEquiv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout passed to the constructor, the top of the inflated tree, not
    // paywallRoot.
    return rootView;
  }

  @NonNull
  public static DialogPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no parent-derived layout params and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; attaching happens through addView below, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaywallBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Each break skips the rest of this block, including the return, and lands on the
    // resource-name lookup after it.
    missingId: {
      id = R.id.paywallBuyYearly;
      Button paywallBuyYearly = ViewBindings.findChildViewById(rootView, id);
      if (paywallBuyYearly == null) {
        break missingId;
      }

      id = R.id.paywallCheckout;
      LinearLayout paywallCheckout = ViewBindings.findChildViewById(rootView, id);
      if (paywallCheckout == null) {
        break missingId;
      }

      id = R.id.paywallChoose;
      Button paywallChoose = ViewBindings.findChildViewById(rootView, id);
      if (paywallChoose == null) {
        break missingId;
      }

      id = R.id.paywallClose;
      ImageButton paywallClose = ViewBindings.findChildViewById(rootView, id);
      if (paywallClose == null) {
        break missingId;
      }

      id = R.id.paywallCode;
      EditText paywallCode = ViewBindings.findChildViewById(rootView, id);
      if (paywallCode == null) {
        break missingId;
      }

      id = R.id.paywallEmail;
      EditText paywallEmail = ViewBindings.findChildViewById(rootView, id);
      if (paywallEmail == null) {
        break missingId;
      }

      id = R.id.paywallFreeMonth;
      TextView paywallFreeMonth = ViewBindings.findChildViewById(rootView, id);
      if (paywallFreeMonth == null) {
        break missingId;
      }

      // Optional view: may be absent from some layout variants.
      Button paywallLater = ViewBindings.findChildViewById(rootView, R.id.paywallLater);

      // The optional lookup above left id unchanged, so each required lookup must set id itself
      // before searching; that keeps the exception naming the view that is actually missing.
      id = R.id.paywallLogin;
      LinearLayout paywallLogin = ViewBindings.findChildViewById(rootView, id);
      if (paywallLogin == null) {
        break missingId;
      }

      id = R.id.paywallQuit;
      Button paywallQuit = ViewBindings.findChildViewById(rootView, id);
      if (paywallQuit == null) {
        break missingId;
      }

      id = R.id.paywallRequestCode;
      Button paywallRequestCode = ViewBindings.findChildViewById(rootView, id);
      if (paywallRequestCode == null) {
        break missingId;
      }

      // Optional views: may be absent from some layout variants.
      LinearLayout paywallRoot = ViewBindings.findChildViewById(rootView, R.id.paywallRoot);

      // Not checked for null, so a layout lacking paywallScroll still binds and the field stays
      // null.
      ScrollView paywallScroll = ViewBindings.findChildViewById(rootView, R.id.paywallScroll);

      // For example, a layout lacking both paywallSetup and paywallRoot binds paywallRoot as null,
      // then breaks here, and the message names paywallSetup, not paywallRoot.
      id = R.id.paywallSetup;
      TextView paywallSetup = ViewBindings.findChildViewById(rootView, id);
      if (paywallSetup == null) {
        break missingId;
      }

      id = R.id.paywallSignIn;
      Button paywallSignIn = ViewBindings.findChildViewById(rootView, id);
      if (paywallSignIn == null) {
        break missingId;
      }

      id = R.id.paywallStatus;
      TextView paywallStatus = ViewBindings.findChildViewById(rootView, id);
      if (paywallStatus == null) {
        break missingId;
      }

      id = R.id.paywallVoucher;
      EditText paywallVoucher = ViewBindings.findChildViewById(rootView, id);
      if (paywallVoucher == null) {
        break missingId;
      }

      id = R.id.paywallVoucherNote;
      TextView paywallVoucherNote = ViewBindings.findChildViewById(rootView, id);
      if (paywallVoucherNote == null) {
        break missingId;
      }

      id = R.id.paywallYearly;
      TextView paywallYearly = ViewBindings.findChildViewById(rootView, id);
      if (paywallYearly == null) {
        break missingId;
      }

      id = R.id.paywallYearlyCard;
      LinearLayout paywallYearlyCard = ViewBindings.findChildViewById(rootView, id);
      if (paywallYearlyCard == null) {
        break missingId;
      }

      id = R.id.paywallYearlyEquiv;
      TextView paywallYearlyEquiv = ViewBindings.findChildViewById(rootView, id);
      if (paywallYearlyEquiv == null) {
        break missingId;
      }

      // Optional views are passed through as found, possibly null; the cast requires the layout's
      // root to be a FrameLayout.
      return new DialogPaywallBinding((FrameLayout) rootView, paywallBuyYearly, paywallCheckout,
          paywallChoose, paywallClose, paywallCode, paywallEmail, paywallFreeMonth, paywallLater,
          paywallLogin, paywallQuit, paywallRequestCode, paywallRoot, paywallScroll, paywallSetup,
          paywallSignIn, paywallStatus, paywallVoucher, paywallVoucherNote, paywallYearly,
          paywallYearlyCard, paywallYearlyEquiv);
    }
    // Reached only by a break from a required lookup, never from an optional one, so id always
    // names one of the eighteen required views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
