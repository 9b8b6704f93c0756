/*
 * Wraps the views of the item_source layout in typed fields. inflate builds the layout and hands
 * the root to bind, which finds the children by ID. Only sourceName is required, and if it is
 * absent bind throws a NullPointerException naming its resource. sourceRow is the root itself.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class ItemSourceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Null if the layout lacks this view, so callers must check it before use. The same holds for
   * sourcePlay.
   */
  @Nullable
  public final ImageView sourceIcon;

  @NonNull
  public final TextView sourceName;

  @Nullable
  public final ImageView sourcePlay;

  @NonNull
  public final LinearLayout sourceRow;

  private ItemSourceBinding(@NonNull LinearLayout rootView, @Nullable ImageView sourceIcon,
      @NonNull TextView sourceName, @Nullable ImageView sourcePlay,
      @NonNull LinearLayout sourceRow) {
    this.rootView = rootView;
    this.sourceIcon = sourceIcon;
    this.sourceName = sourceName;
    this.sourcePlay = sourcePlay;
    this.sourceRow = sourceRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater fit layout params to it, and attaching needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSourceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The only break comes after the sourceName lookup, so id then holds R.id.sourceName. On
    // success, the return inside the block ends the method.
    missingId: {
      // The icon and play views are optional and may be absent from the layout.
      id = R.id.sourceIcon;
      ImageView sourceIcon = ViewBindings.findChildViewById(rootView, id);

      id = R.id.sourceName;
      TextView sourceName = ViewBindings.findChildViewById(rootView, id);
      if (sourceName == null) {
        break missingId;
      }

      id = R.id.sourcePlay;
      ImageView sourcePlay = ViewBindings.findChildViewById(rootView, id);

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      LinearLayout sourceRow = (LinearLayout) rootView;

      return new ItemSourceBinding((LinearLayout) rootView, sourceIcon, sourceName, sourcePlay,
          sourceRow);
    }
    // Turns the saved numeric ID into its resource name, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
