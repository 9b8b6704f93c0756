/*
 * Binds the player layout's views into final public fields. The screen combines a Media3
 * PlayerView, a WebView, a SeekBar, a RecyclerView list and status, chrome and control views.
 * inflate builds the tree from R.layout.activity_player and passes the root to bind, which
 * searches each id once in a fixed order. Views marked @Nullable may be absent, and bind stores
 * null for them without stopping; a missing required view ends the search and throws with that
 * view's resource name. getRoot and playerRoot return the same root FrameLayout.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @Nullable
  public final ImageButton btnAspect;

  @NonNull
  public final ImageButton btnBack;

  @Nullable
  public final ImageButton btnCaptions;

  @NonNull
  public final Button btnFullscreen;

  @NonNull
  public final Button btnMute;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final ImageButton btnPlayBar;

  @Nullable
  public final ImageButton btnPlayHidden;

  /**
   * Declared as plain View, so bind accepts any view class under this id; callers cast if they
   * need a specific widget.
   */
  @NonNull
  public final View btnSkipBack;

  @NonNull
  public final View btnSkipFwd;

  @NonNull
  public final View btnSources;

  @Nullable
  public final ImageButton btnSourcesClose;

  @NonNull
  public final View centerControls;

  @NonNull
  public final LinearLayout chromeBar;

  @NonNull
  public final View chromeDimmer;

  @NonNull
  public final WebView guestWeb;

  /**
   * Same object as rootView, taken by a cast of the root in bind rather than by a search.
   */
  @NonNull
  public final FrameLayout playerRoot;

  @Nullable
  public final TextView playerTitle;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final RecyclerView sourcesList;

  @Nullable
  public final LinearLayout sourcesModal;

  @NonNull
  public final View sourcesPanel;

  @Nullable
  public final TextView sourcesTitle;

  @NonNull
  public final LinearLayout statusBox;

  /**
   * An ImageView, not a ProgressBar as in the live player binding; the lookup in bind enforces
   * this class.
   */
  @NonNull
  public final ImageView statusProgress;

  @NonNull
  public final Button statusRetry;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView timeText;

  @Nullable
  public final LinearLayout topChrome;

  @NonNull
  public final TextView volumeHint;

  /**
   * Takes every view already resolved by bind. Many parameters share a type, so the argument order
   * in bind must match this list exactly; a swapped pair would still compile.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @Nullable ImageButton btnAspect,
      @NonNull ImageButton btnBack, @Nullable ImageButton btnCaptions, @NonNull Button btnFullscreen,
      @NonNull Button btnMute, @NonNull ImageButton btnPlay, @NonNull ImageButton btnPlayBar,
      @Nullable ImageButton btnPlayHidden, @NonNull View btnSkipBack, @NonNull View btnSkipFwd,
      @NonNull View btnSources, @Nullable ImageButton btnSourcesClose, @NonNull View centerControls,
      @NonNull LinearLayout chromeBar, @NonNull View chromeDimmer, @NonNull WebView guestWeb,
      @NonNull FrameLayout playerRoot, @Nullable TextView playerTitle,
      @NonNull PlayerView playerView, @NonNull SeekBar seekBar, @NonNull RecyclerView sourcesList,
      @Nullable LinearLayout sourcesModal, @NonNull View sourcesPanel,
      @Nullable TextView sourcesTitle, @NonNull LinearLayout statusBox,
      @NonNull ImageView statusProgress, @NonNull Button statusRetry, @NonNull TextView statusText,
      @NonNull TextView timeText, @Nullable LinearLayout topChrome, @NonNull TextView volumeHint) {
    this.rootView = rootView;
    this.btnAspect = btnAspect;
    this.btnBack = btnBack;
    this.btnCaptions = btnCaptions;
    this.btnFullscreen = btnFullscreen;
    this.btnMute = btnMute;
    this.btnPlay = btnPlay;
    this.btnPlayBar = btnPlayBar;
    this.btnPlayHidden = btnPlayHidden;
    this.btnSkipBack = btnSkipBack;
    this.btnSkipFwd = btnSkipFwd;
    this.btnSources = btnSources;
    this.btnSourcesClose = btnSourcesClose;
    this.centerControls = centerControls;
    this.chromeBar = chromeBar;
    this.chromeDimmer = chromeDimmer;
    this.guestWeb = guestWeb;
    this.playerRoot = playerRoot;
    this.playerTitle = playerTitle;
    this.playerView = playerView;
    this.seekBar = seekBar;
    this.sourcesList = sourcesList;
    this.sourcesModal = sourcesModal;
    this.sourcesPanel = sourcesPanel;
    this.sourcesTitle = sourcesTitle;
    this.statusBox = statusBox;
    this.statusProgress = statusProgress;
    this.statusRetry = statusRetry;
    this.statusText = statusText;
    this.timeText = timeText;
    this.topChrome = topChrome;
    this.volumeHint = volumeHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attachment; the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false prevents the inflater from attaching; parent only supplies layout params, and addView
    // below attaches, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // btnAspect is optional: id is assigned, but there is no break, so an absent view leaves
      // null. The next assignment to id overwrites it, so optional ids never appear in the error
      // message.
      id = R.id.btnAspect;
      ImageButton btnAspect = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnBack;
      // findChildViewById searches below rootView and casts to ImageButton; a view of another
      // class here throws ClassCastException instead of the missing-view error.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCaptions;
      ImageButton btnCaptions = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnFullscreen;
      Button btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnMute;
      Button btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnPlayBar;
      ImageButton btnPlayBar = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayBar == null) {
        break missingId;
      }

      // Optional, like btnAspect and btnCaptions; a null result is passed straight to the
      // constructor.
      id = R.id.btnPlayHidden;
      ImageButton btnPlayHidden = ViewBindings.findChildViewById(rootView, id);

      // Looked up as View, so any widget class with this id satisfies the check.
      id = R.id.btnSkipBack;
      View btnSkipBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipBack == null) {
        break missingId;
      }

      id = R.id.btnSkipFwd;
      View btnSkipFwd = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipFwd == null) {
        break missingId;
      }

      id = R.id.btnSources;
      View btnSources = ViewBindings.findChildViewById(rootView, id);
      if (btnSources == null) {
        break missingId;
      }

      id = R.id.btnSourcesClose;
      ImageButton btnSourcesClose = ViewBindings.findChildViewById(rootView, id);

      id = R.id.centerControls;
      View centerControls = ViewBindings.findChildViewById(rootView, id);
      if (centerControls == null) {
        break missingId;
      }

      id = R.id.chromeBar;
      LinearLayout chromeBar = ViewBindings.findChildViewById(rootView, id);
      if (chromeBar == null) {
        break missingId;
      }

      id = R.id.chromeDimmer;
      View chromeDimmer = ViewBindings.findChildViewById(rootView, id);
      if (chromeDimmer == null) {
        break missingId;
      }

      id = R.id.guestWeb;
      WebView guestWeb = ViewBindings.findChildViewById(rootView, id);
      if (guestWeb == null) {
        break missingId;
      }

      // The root is not searched for, because findChildViewById looks only among descendants. The
      // cast throws ClassCastException if the layout root is not a FrameLayout.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerTitle;
      TextView playerTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.sourcesList;
      RecyclerView sourcesList = ViewBindings.findChildViewById(rootView, id);
      if (sourcesList == null) {
        break missingId;
      }

      // sourcesModal and sourcesTitle are optional, while sourcesList before them and sourcesPanel
      // between them are required.
      id = R.id.sourcesModal;
      LinearLayout sourcesModal = ViewBindings.findChildViewById(rootView, id);

      id = R.id.sourcesPanel;
      View sourcesPanel = ViewBindings.findChildViewById(rootView, id);
      if (sourcesPanel == null) {
        break missingId;
      }

      id = R.id.sourcesTitle;
      TextView sourcesTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.statusBox;
      LinearLayout statusBox = ViewBindings.findChildViewById(rootView, id);
      if (statusBox == null) {
        break missingId;
      }

      id = R.id.statusProgress;
      ImageView statusProgress = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // topChrome is optional; volumeHint after it is the last required check.
      id = R.id.topChrome;
      LinearLayout topChrome = ViewBindings.findChildViewById(rootView, id);

      id = R.id.volumeHint;
      TextView volumeHint = ViewBindings.findChildViewById(rootView, id);
      if (volumeHint == null) {
        break missingId;
      }

      // Reached only when every required view was found. The eight optional views may be null
      // here, and the rootView argument and playerRoot are the same FrameLayout.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnAspect, btnBack, btnCaptions,
          btnFullscreen, btnMute, btnPlay, btnPlayBar, btnPlayHidden, btnSkipBack, btnSkipFwd,
          btnSources, btnSourcesClose, centerControls, chromeBar, chromeDimmer, guestWeb, playerRoot,
          playerTitle, playerView, seekBar, sourcesList, sourcesModal, sourcesPanel, sourcesTitle,
          statusBox, statusProgress, statusRetry, statusText, timeText, topChrome, volumeHint);
    }
    // Example: if btnBack through btnSkipFwd are present but R.id.btnSources is missing, id holds
    // R.id.btnSources, and the message reads the fixed prefix followed by that id's
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
