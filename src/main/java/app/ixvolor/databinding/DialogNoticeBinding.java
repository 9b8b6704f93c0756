/*
 * Gives typed access to the notice dialog's title, body, close and confirm views under a
 * FrameLayout root. inflate builds the layout tree and hands it to bind, which resolves the four
 * children by id. It throws a NullPointerException naming the first missing one, or returns a
 * binding holding them in final fields.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class DialogNoticeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView noticeBody;

  @NonNull
  public final ImageButton noticeClose;

  @NonNull
  public final Button noticeOk;

  @NonNull
  public final TextView noticeTitle;

  private DialogNoticeBinding(@NonNull FrameLayout rootView, @NonNull TextView noticeBody,
      @NonNull ImageButton noticeClose, @NonNull Button noticeOk, @NonNull TextView noticeTitle) {
    this.rootView = rootView;
    this.noticeBody = noticeBody;
    this.noticeClose = noticeClose;
    this.noticeOk = noticeOk;
    this.noticeTitle = noticeTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied through addView below rather than by the inflater; a true value
    // with a null parent throws.
    View root = inflater.inflate(R.layout.dialog_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNoticeBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookups stop at the first null, so if both noticeBody and noticeOk are missing only
      // noticeBody is reported; a later view's absence shows up only after the earlier ones are
      // present.
      id = R.id.noticeBody;
      TextView noticeBody = ViewBindings.findChildViewById(rootView, id);
      if (noticeBody == null) {
        break missingId;
      }

      id = R.id.noticeClose;
      ImageButton noticeClose = ViewBindings.findChildViewById(rootView, id);
      if (noticeClose == null) {
        break missingId;
      }

      id = R.id.noticeOk;
      Button noticeOk = ViewBindings.findChildViewById(rootView, id);
      if (noticeOk == null) {
        break missingId;
      }

      id = R.id.noticeTitle;
      TextView noticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitle == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException unless the layout's top view is a FrameLayout.
      return new DialogNoticeBinding((FrameLayout) rootView, noticeBody, noticeClose, noticeOk,
          noticeTitle);
    }
    // getResourceName turns the numeric id into its full package, type and entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
