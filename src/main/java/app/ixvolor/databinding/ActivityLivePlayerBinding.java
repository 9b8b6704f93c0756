/*
 * Binds the live player layout's views into final public fields. inflate builds the tree from
 * R.layout.activity_live_player and forwards the root to bind. bind looks up each required id in
 * turn, stops at the first missing one and throws; otherwise it hands all views to the
 * constructor. The root appears twice, as the private rootView returned by getRoot and as the
 * public liveRoot, and no field here can be null after a successful bind.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class ActivityLivePlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnLiveBack;

  @NonNull
  public final LinearLayout liveChrome;

  @NonNull
  public final TextView liveDiag;

  @NonNull
  public final PlayerView liveExo;

  /**
   * Same object as rootView: bind takes it from a cast of the root, not from a search.
   */
  @NonNull
  public final FrameLayout liveRoot;

  @NonNull
  public final TextView liveTitle;

  @NonNull
  public final LinearLayout statusBox;

  /**
   * A ProgressBar here, whereas statusProgress in ActivityPlayerBinding is an ImageView; the
   * lookup's cast enforces this class.
   */
  @NonNull
  public final ProgressBar statusProgress;

  @NonNull
  public final Button statusRetry;

  @NonNull
  public final TextView statusText;

  private ActivityLivePlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnLiveBack,
      @NonNull LinearLayout liveChrome, @NonNull TextView liveDiag, @NonNull PlayerView liveExo,
      @NonNull FrameLayout liveRoot, @NonNull TextView liveTitle, @NonNull LinearLayout statusBox,
      @NonNull ProgressBar statusProgress, @NonNull Button statusRetry,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnLiveBack = btnLiveBack;
    this.liveChrome = liveChrome;
    this.liveDiag = liveDiag;
    this.liveExo = liveExo;
    this.liveRoot = liveRoot;
    this.liveTitle = liveTitle;
    this.statusBox = statusBox;
    this.statusProgress = statusProgress;
    this.statusRetry = statusRetry;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLivePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attachment; the caller must place the returned root in a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLivePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent only supplies layout params, and the addView
    // below attaches instead, so parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_live_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLivePlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnLiveBack;
      // The search covers descendants only, and the generic result is cast to ImageButton, so a
      // view of another class under this id throws ClassCastException instead of reaching the
      // missing-view error.
      ImageButton btnLiveBack = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveBack == null) {
        break missingId;
      }

      id = R.id.liveChrome;
      LinearLayout liveChrome = ViewBindings.findChildViewById(rootView, id);
      if (liveChrome == null) {
        break missingId;
      }

      id = R.id.liveDiag;
      TextView liveDiag = ViewBindings.findChildViewById(rootView, id);
      if (liveDiag == null) {
        break missingId;
      }

      id = R.id.liveExo;
      PlayerView liveExo = ViewBindings.findChildViewById(rootView, id);
      if (liveExo == null) {
        break missingId;
      }

      // No lookup here: findChildViewById skips the root, so the root view itself becomes
      // liveRoot. The cast fails with ClassCastException if the layout root is not a FrameLayout.
      FrameLayout liveRoot = (FrameLayout) rootView;

      id = R.id.liveTitle;
      TextView liveTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveTitle == null) {
        break missingId;
      }

      id = R.id.statusBox;
      LinearLayout statusBox = ViewBindings.findChildViewById(rootView, id);
      if (statusBox == null) {
        break missingId;
      }

      id = R.id.statusProgress;
      ProgressBar statusProgress = ViewBindings.findChildViewById(rootView, id);
      if (statusProgress == null) {
        break missingId;
      }

      id = R.id.statusRetry;
      Button statusRetry = ViewBindings.findChildViewById(rootView, id);
      if (statusRetry == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView and liveRoot receive the same
      // FrameLayout.
      return new ActivityLivePlayerBinding((FrameLayout) rootView, btnLiveBack, liveChrome, liveDiag,
          liveExo, liveRoot, liveTitle, statusBox, statusProgress, statusRetry, statusText);
    }
    // Example: with every earlier view found but R.id.statusText missing, id holds R.id.statusText
    // and the thrown message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
