/*
 * Holds typed references to the views of the catalog layout, so callers need no id lookups of
 * their own. The inflate overloads build the view tree from R.layout.activity_catalog and hand the
 * root to bind. bind searches the tree once per id, stops at the first required view it cannot
 * find and throws, and otherwise passes everything to the private constructor. Callers typically
 * use getRoot as the content view and then read the public fields, each of which is final and set
 * once per bind call.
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

public final class ActivityCatalogBinding implements ViewBinding {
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

  @NonNull
  public final LinearLayout mainShell;

  /**
   * Null when bind finds no view with R.id.nav below the root; in that case no nested bind runs.
   * The other view fields are all checked, so they are never null after a successful bind.
   */
  @Nullable
  public final IncludeNavPhoneBinding nav;

  /**
   * Wraps the included search view through IncludeSearchBinding.bind; if no R.id.search view
   * exists, bind throws instead of storing null.
   */
  @NonNull
  public final IncludeSearchBinding search;

  @NonNull
  public final IncludeUrlbarBinding urlBarInclude;

  private ActivityCatalogBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout catalogError,
      @NonNull TextView catalogErrorText, @NonNull Button catalogRetry, @NonNull WebView catalogWeb,
      @NonNull LinearLayout mainShell, @Nullable IncludeNavPhoneBinding nav,
      @NonNull IncludeSearchBinding search, @NonNull IncludeUrlbarBinding urlBarInclude) {
    this.rootView = rootView;
    this.catalogError = catalogError;
    this.catalogErrorText = catalogErrorText;
    this.catalogRetry = catalogRetry;
    this.catalogWeb = catalogWeb;
    this.mainShell = mainShell;
    this.nav = nav;
    this.search = search;
    this.urlBarInclude = urlBarInclude;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root's layout params come from the
    // layout alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching; parent still supplies layout params, and
    // the explicit addView below does the attaching. parent must therefore be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCatalogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.catalogError;
      // findChildViewById searches only below rootView, and its generic result is cast to the
      // local's type, so a view with this id but another class throws ClassCastException rather
      // than breaking out.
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

      id = R.id.mainShell;
      LinearLayout mainShell = ViewBindings.findChildViewById(rootView, id);
      if (mainShell == null) {
        break missingId;
      }

      // nav is the one optional view here: when it is absent there is no break, binding_nav stays
      // null and the remaining checks still run.
      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      IncludeNavPhoneBinding binding_nav;
      if (nav != null) {
        binding_nav = IncludeNavPhoneBinding.bind(nav);
      } else {
        binding_nav = null;
      }

      id = R.id.search;
      View search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }
      IncludeSearchBinding binding_search = IncludeSearchBinding.bind(search);

      id = R.id.urlBarInclude;
      View urlBarInclude = ViewBindings.findChildViewById(rootView, id);
      if (urlBarInclude == null) {
        break missingId;
      }
      IncludeUrlbarBinding binding_urlBarInclude = IncludeUrlbarBinding.bind(urlBarInclude);

      // The cast needs the inflated root to be a FrameLayout; any other root class throws
      // ClassCastException here.
      return new ActivityCatalogBinding((FrameLayout) rootView, catalogError, catalogErrorText,
          catalogRetry, catalogWeb, mainShell, binding_nav, binding_search, binding_urlBarInclude);
    }
    // Example: if catalogError and catalogErrorText are found but R.id.catalogRetry is absent, id
    // still holds R.id.catalogRetry, getResourceName returns its package:type/entry form, and the
    // message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
