/*
 * Binds the search bar layout, a LinearLayout root with two buttons and one text input. Both
 * inflate overloads end in bind, which casts the root first and then looks up each child in turn,
 * stopping at the first one not found with a NullPointerException that names it. Only a full set
 * of views reaches the private constructor.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; it comes from casting the root, so a root of another type fails with
   * ClassCastException before any child is looked up.
   */
  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final Button searchClose;

  @NonNull
  public final Button searchGo;

  @NonNull
  public final EditText searchInput;

  private IncludeSearchBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout searchBar,
      @NonNull Button searchClose, @NonNull Button searchGo, @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.searchBar = searchBar;
    this.searchClose = searchClose;
    this.searchGo = searchGo;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block early is the only way to reach the throw below, and id then holds the
    // last id tried, e.g. R.id.searchGo if searchClose was found and searchGo was not.
    missingId: {
      LinearLayout searchBar = (LinearLayout) rootView;

      id = R.id.searchClose;
      Button searchClose = ViewBindings.findChildViewById(rootView, id);
      if (searchClose == null) {
        break missingId;
      }

      id = R.id.searchGo;
      Button searchGo = ViewBindings.findChildViewById(rootView, id);
      if (searchGo == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      return new IncludeSearchBinding((LinearLayout) rootView, searchBar, searchClose, searchGo,
          searchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
