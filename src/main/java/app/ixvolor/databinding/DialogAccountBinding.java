/*
 * Gives typed access to the views of the account dialog layout. The inflate overloads build the
 * tree from that layout and pass its root to bind. bind looks up five required children in a fixed
 * order. It either throws, naming the first one it cannot find, or returns a binding whose fields
 * point at them. Fields are final and set once in the private constructor, so a binding never
 * changes which views it refers to.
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

public final class DialogAccountBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button accountClose;

  @NonNull
  public final TextView accountEmail;

  @NonNull
  public final Button accountLogout;

  @NonNull
  public final Button accountQuit;

  @NonNull
  public final TextView accountTitle;

  private DialogAccountBinding(@NonNull FrameLayout rootView, @NonNull Button accountClose,
      @NonNull TextView accountEmail, @NonNull Button accountLogout, @NonNull Button accountQuit,
      @NonNull TextView accountTitle) {
    this.rootView = rootView;
    this.accountClose = accountClose;
    this.accountEmail = accountEmail;
    this.accountLogout = accountLogout;
    this.accountQuit = accountQuit;
    this.accountTitle = accountTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true the root is added on the next
    // line, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAccountBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.accountClose;
      Button accountClose = ViewBindings.findChildViewById(rootView, id);
      if (accountClose == null) {
        break missingId;
      }

      id = R.id.accountEmail;
      TextView accountEmail = ViewBindings.findChildViewById(rootView, id);
      if (accountEmail == null) {
        break missingId;
      }

      id = R.id.accountLogout;
      Button accountLogout = ViewBindings.findChildViewById(rootView, id);
      if (accountLogout == null) {
        break missingId;
      }

      id = R.id.accountQuit;
      Button accountQuit = ViewBindings.findChildViewById(rootView, id);
      if (accountQuit == null) {
        break missingId;
      }

      id = R.id.accountTitle;
      TextView accountTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; another root type throws
      // ClassCastException here even after all five lookups succeed.
      return new DialogAccountBinding((FrameLayout) rootView, accountClose, accountEmail,
          accountLogout, accountQuit, accountTitle);
    }
    // Only reached through a break, so id still holds the lookup that failed; if accountLogout is
    // missing, for example, the message carries the resource name of R.id.accountLogout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
