/*
 * Wraps the include_wordmark layout, whose one exposed view is its root. inflate builds the layout
 * and passes the root to bind, which only checks and casts it, so wordmark and getRoot() return
 * the same LinearLayout.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.ixvolor.R;

public final class IncludeWordmarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout wordmark;

  private IncludeWordmarkBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout wordmark) {
    this.rootView = rootView;
    this.wordmark = wordmark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWordmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWordmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater fit layout params to it, and attaching needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.include_wordmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeWordmarkBinding bind(@NonNull View rootView) {
    // A null rootView fails here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a LinearLayout.
    LinearLayout wordmark = (LinearLayout) rootView;

    return new IncludeWordmarkBinding((LinearLayout) rootView, wordmark);
  }
}
