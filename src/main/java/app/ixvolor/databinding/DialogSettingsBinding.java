/*
 * Gives typed access to the settings dialog layout: two text views and six buttons under a
 * FrameLayout root. inflate builds the tree from the layout and calls bind, which resolves the
 * eight children by id. It throws a NullPointerException naming the first one it cannot find.
 * Otherwise it returns a binding whose final fields point at them for its whole life.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

/**
 * Instances come only from bind, since the constructor is private, so every field of an existing
 * binding is non-null.
 */
public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView settingsDialogAbout;

  @NonNull
  public final Button settingsDialogAccount;

  @NonNull
  public final Button settingsDialogCache;

  @NonNull
  public final Button settingsDialogClose;

  @NonNull
  public final TextView settingsDialogLanguage;

  @NonNull
  public final Button settingsDialogLegal;

  @NonNull
  public final Button settingsDialogLogout;

  @NonNull
  public final Button settingsDialogQuit;

  private DialogSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView settingsDialogAbout, @NonNull Button settingsDialogAccount,
      @NonNull Button settingsDialogCache, @NonNull Button settingsDialogClose,
      @NonNull TextView settingsDialogLanguage, @NonNull Button settingsDialogLegal,
      @NonNull Button settingsDialogLogout, @NonNull Button settingsDialogQuit) {
    this.rootView = rootView;
    this.settingsDialogAbout = settingsDialogAbout;
    this.settingsDialogAccount = settingsDialogAccount;
    this.settingsDialogCache = settingsDialogCache;
    this.settingsDialogClose = settingsDialogClose;
    this.settingsDialogLanguage = settingsDialogLanguage;
    this.settingsDialogLegal = settingsDialogLegal;
    this.settingsDialogLogout = settingsDialogLogout;
    this.settingsDialogQuit = settingsDialogQuit;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that bind was given; it is the view to attach or show, and the
    // eight fields are its descendants.
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; addView below does it, and it needs parent
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // A break from any lookup jumps past the return to the resource-name lookup after this block.
    missingId: {
      id = R.id.settingsDialogAbout;
      TextView settingsDialogAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogAbout == null) {
        break missingId;
      }

      id = R.id.settingsDialogAccount;
      Button settingsDialogAccount = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogAccount == null) {
        break missingId;
      }

      id = R.id.settingsDialogCache;
      Button settingsDialogCache = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogCache == null) {
        break missingId;
      }

      id = R.id.settingsDialogClose;
      // settingsDialogClose is looked up as a Button; a view with this id of another type throws
      // ClassCastException at this assignment instead of breaking.
      Button settingsDialogClose = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogClose == null) {
        break missingId;
      }

      id = R.id.settingsDialogLanguage;
      TextView settingsDialogLanguage = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogLanguage == null) {
        break missingId;
      }

      id = R.id.settingsDialogLegal;
      Button settingsDialogLegal = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogLegal == null) {
        break missingId;
      }

      id = R.id.settingsDialogLogout;
      Button settingsDialogLogout = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogLogout == null) {
        break missingId;
      }

      id = R.id.settingsDialogQuit;
      Button settingsDialogQuit = ViewBindings.findChildViewById(rootView, id);
      if (settingsDialogQuit == null) {
        break missingId;
      }

      // The root cast fails unless the layout's top view is a FrameLayout; it runs only after all
      // eight lookups succeed.
      return new DialogSettingsBinding((FrameLayout) rootView, settingsDialogAbout,
          settingsDialogAccount, settingsDialogCache, settingsDialogClose, settingsDialogLanguage,
          settingsDialogLegal, settingsDialogLogout, settingsDialogQuit);
    }
    // id is the lookup that broke; with settingsDialogLegal absent, five views were found first
    // and the message names R.id.settingsDialogLegal.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
