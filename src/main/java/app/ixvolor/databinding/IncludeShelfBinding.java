/*
 * Binds the shelf layout, a ScrollView root holding sixteen child views found by id: buttons, text
 * inputs, text views and nested LinearLayouts. Both inflate forms end in bind, which checks the
 * children one by one in the alphabetical order of their field names, casts the root along the way
 * and only then calls the private constructor. The first child not found ends binding with a
 * NullPointerException naming it, so an instance either holds every view or is never made.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeShelfBinding implements ViewBinding {
  /**
   * The view getRoot returns; shelfRoot refers to the same ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view below is found among the root's descendants by its own id and, once bind has
   * returned, is never null.
   */
  @NonNull
  public final Button bookmarkAdd;

  @NonNull
  public final LinearLayout bookmarkAddRow;

  @NonNull
  public final EditText bookmarkInput;

  @NonNull
  public final LinearLayout bookmarkList;

  @NonNull
  public final EditText bookmarkName;

  @NonNull
  public final LinearLayout settingsBlock;

  @NonNull
  public final Button settingsCache;

  @NonNull
  public final TextView settingsLanguage;

  @NonNull
  public final Button settingsLegal;

  @NonNull
  public final Button settingsLogout;

  @NonNull
  public final Button settingsQuit;

  @NonNull
  public final TextView settingsVersion;

  @NonNull
  public final Button shelfAction;

  @NonNull
  public final TextView shelfBody;

  @NonNull
  public final TextView shelfMeta;

  /**
   * Taken by casting the root, not by lookup, so it is the same instance as rootView.
   */
  @NonNull
  public final ScrollView shelfRoot;

  @NonNull
  public final TextView shelfTitle;

  /**
   * Private and unchecked: it only stores references, relying on bind to have found every view
   * before calling it.
   */
  private IncludeShelfBinding(@NonNull ScrollView rootView, @NonNull Button bookmarkAdd,
      @NonNull LinearLayout bookmarkAddRow, @NonNull EditText bookmarkInput,
      @NonNull LinearLayout bookmarkList, @NonNull EditText bookmarkName,
      @NonNull LinearLayout settingsBlock, @NonNull Button settingsCache,
      @NonNull TextView settingsLanguage, @NonNull Button settingsLegal,
      @NonNull Button settingsLogout, @NonNull Button settingsQuit,
      @NonNull TextView settingsVersion, @NonNull Button shelfAction, @NonNull TextView shelfBody,
      @NonNull TextView shelfMeta, @NonNull ScrollView shelfRoot, @NonNull TextView shelfTitle) {
    this.rootView = rootView;
    this.bookmarkAdd = bookmarkAdd;
    this.bookmarkAddRow = bookmarkAddRow;
    this.bookmarkInput = bookmarkInput;
    this.bookmarkList = bookmarkList;
    this.bookmarkName = bookmarkName;
    this.settingsBlock = settingsBlock;
    this.settingsCache = settingsCache;
    this.settingsLanguage = settingsLanguage;
    this.settingsLegal = settingsLegal;
    this.settingsLogout = settingsLogout;
    this.settingsQuit = settingsQuit;
    this.settingsVersion = settingsVersion;
    this.shelfAction = shelfAction;
    this.shelfBody = shelfBody;
    this.shelfMeta = shelfMeta;
    this.shelfRoot = shelfRoot;
    this.shelfTitle = shelfTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeShelfBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout params are not applied here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, is used only for layout params; attaching is done by hand below, and a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.include_shelf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeShelfBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any lookup below jumps past the return to the throw, with id holding the id
    // that failed; e.g. if bookmarkAdd through settingsQuit are found and settingsVersion is not,
    // the message names settingsVersion's resource.
    missingId: {
      id = R.id.bookmarkAdd;
      // The generic lookup result is cast to Button here, so a view with this id of another type
      // throws ClassCastException instead of being reported as not found.
      Button bookmarkAdd = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkAdd == null) {
        break missingId;
      }

      id = R.id.bookmarkAddRow;
      LinearLayout bookmarkAddRow = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkAddRow == null) {
        break missingId;
      }

      id = R.id.bookmarkInput;
      EditText bookmarkInput = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkInput == null) {
        break missingId;
      }

      id = R.id.bookmarkList;
      LinearLayout bookmarkList = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkList == null) {
        break missingId;
      }

      id = R.id.bookmarkName;
      EditText bookmarkName = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkName == null) {
        break missingId;
      }

      id = R.id.settingsBlock;
      LinearLayout settingsBlock = ViewBindings.findChildViewById(rootView, id);
      if (settingsBlock == null) {
        break missingId;
      }

      id = R.id.settingsCache;
      Button settingsCache = ViewBindings.findChildViewById(rootView, id);
      if (settingsCache == null) {
        break missingId;
      }

      id = R.id.settingsLanguage;
      TextView settingsLanguage = ViewBindings.findChildViewById(rootView, id);
      if (settingsLanguage == null) {
        break missingId;
      }

      id = R.id.settingsLegal;
      Button settingsLegal = ViewBindings.findChildViewById(rootView, id);
      if (settingsLegal == null) {
        break missingId;
      }

      id = R.id.settingsLogout;
      Button settingsLogout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogout == null) {
        break missingId;
      }

      id = R.id.settingsQuit;
      Button settingsQuit = ViewBindings.findChildViewById(rootView, id);
      if (settingsQuit == null) {
        break missingId;
      }

      id = R.id.settingsVersion;
      TextView settingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersion == null) {
        break missingId;
      }

      id = R.id.shelfAction;
      Button shelfAction = ViewBindings.findChildViewById(rootView, id);
      if (shelfAction == null) {
        break missingId;
      }

      id = R.id.shelfBody;
      TextView shelfBody = ViewBindings.findChildViewById(rootView, id);
      if (shelfBody == null) {
        break missingId;
      }

      id = R.id.shelfMeta;
      TextView shelfMeta = ViewBindings.findChildViewById(rootView, id);
      if (shelfMeta == null) {
        break missingId;
      }

      // The root cast sits here, between the lookups, but being a cast it never breaks out; it
      // fails only with ClassCastException when the root is not a ScrollView.
      ScrollView shelfRoot = (ScrollView) rootView;

      id = R.id.shelfTitle;
      TextView shelfTitle = ViewBindings.findChildViewById(rootView, id);
      if (shelfTitle == null) {
        break missingId;
      }

      return new IncludeShelfBinding((ScrollView) rootView, bookmarkAdd, bookmarkAddRow,
          bookmarkInput, bookmarkList, bookmarkName, settingsBlock, settingsCache, settingsLanguage,
          settingsLegal, settingsLogout, settingsQuit, settingsVersion, shelfAction, shelfBody,
          shelfMeta, shelfRoot, shelfTitle);
    }
    // getResourceName turns the id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
