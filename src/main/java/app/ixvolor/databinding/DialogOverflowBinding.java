/*
 * Gives typed access to the five buttons of the overflow menu layout, all held under a FrameLayout
 * root. Both inflate overloads end in bind, which looks up each button by id. It either throws,
 * naming the first absent one, or builds a binding with all five set, so no field is null in a
 * binding that was returned.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class DialogOverflowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button menuBack;

  @NonNull
  public final Button menuCopyUrl;

  @NonNull
  public final Button menuReload;

  @NonNull
  public final Button menuSettings;

  @NonNull
  public final Button menuSources;

  private DialogOverflowBinding(@NonNull FrameLayout rootView, @NonNull Button menuBack,
      @NonNull Button menuCopyUrl, @NonNull Button menuReload, @NonNull Button menuSettings,
      @NonNull Button menuSources) {
    this.rootView = rootView;
    this.menuBack = menuBack;
    this.menuCopyUrl = menuCopyUrl;
    this.menuReload = menuReload;
    this.menuSettings = menuSettings;
    this.menuSources = menuSources;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOverflowBinding inflate(@NonNull LayoutInflater inflater) {
    // The root stays detached, and with no parent the inflater supplies no parent-derived layout
    // params to it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOverflowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_overflow, parent, false);
    if (attachToParent) {
      // Runs only when asked; parent must then be non-null, since a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOverflowBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // The returned type is inferred from the assignment, so a view with this id that is not a
      // Button fails with ClassCastException instead of the missing-view message.
      id = R.id.menuBack;
      Button menuBack = ViewBindings.findChildViewById(rootView, id);
      if (menuBack == null) {
        break missingId;
      }

      id = R.id.menuCopyUrl;
      Button menuCopyUrl = ViewBindings.findChildViewById(rootView, id);
      if (menuCopyUrl == null) {
        break missingId;
      }

      id = R.id.menuReload;
      Button menuReload = ViewBindings.findChildViewById(rootView, id);
      if (menuReload == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      Button menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.menuSources;
      Button menuSources = ViewBindings.findChildViewById(rootView, id);
      if (menuSources == null) {
        break missingId;
      }

      return new DialogOverflowBinding((FrameLayout) rootView, menuBack, menuCopyUrl, menuReload,
          menuSettings, menuSources);
    }
    // id still holds the failed lookup, so a layout lacking menuReload yields a message naming
    // R.id.menuReload after menuBack and menuCopyUrl were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
