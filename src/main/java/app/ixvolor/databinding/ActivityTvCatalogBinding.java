/*
 * Binds the TV catalog layout's error panel, error text, retry button and WebView into final
 * public fields. inflate builds the tree from R.layout.activity_tv_catalog and forwards the root
 * to bind, which resolves each required id in order and throws on the first absent one. Unlike
 * ActivityCatalogBinding, it binds no shell, navigation, search or URL bar views, so these four
 * views and the root are all it holds.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class ActivityTvCatalogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout catalogError;

  @NonNull
  public final TextView catalogErrorText;

  @NonNull
  public final Button catalogRetry;

  @NonNull
  public final WebView catalogWeb;

  /**
   * Receives views already checked by bind; none of them is null.
   */
  private ActivityTvCatalogBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout catalogError, @NonNull TextView catalogErrorText,
      @NonNull Button catalogRetry, @NonNull WebView catalogWeb) {
    this.rootView = rootView;
    this.catalogError = catalogError;
    this.catalogErrorText = catalogErrorText;
    this.catalogRetry = catalogRetry;
    this.catalogWeb = catalogWeb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attachment; the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; addView below does, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_tv_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvCatalogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.catalogError;
      // The search covers descendants only, and the result is cast to LinearLayout; a different
      // class under this id throws ClassCastException.
      LinearLayout catalogError = ViewBindings.findChildViewById(rootView, id);
      if (catalogError == null) {
        break missingId;
      }

      id = R.id.catalogErrorText;
      TextView catalogErrorText = ViewBindings.findChildViewById(rootView, id);
      if (catalogErrorText == null) {
        break missingId;
      }

      id = R.id.catalogRetry;
      Button catalogRetry = ViewBindings.findChildViewById(rootView, id);
      if (catalogRetry == null) {
        break missingId;
      }

      id = R.id.catalogWeb;
      WebView catalogWeb = ViewBindings.findChildViewById(rootView, id);
      if (catalogWeb == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout.
      return new ActivityTvCatalogBinding((FrameLayout) rootView, catalogError, catalogErrorText,
          catalogRetry, catalogWeb);
    }
    // Example: if only R.id.catalogWeb is missing, the first three checks pass, id holds
    // R.id.catalogWeb, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
