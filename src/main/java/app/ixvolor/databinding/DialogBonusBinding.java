/*
 * Gives typed access to the views of the bonus dialog layout: seven required children under a
 * FrameLayout root. Inflating goes through bind, which finds each child by id in turn. It stops at
 * the first one missing and throws with its resource name. When all are present it stores them in
 * final fields that stay fixed for the binding's life, and getRoot returns the same root that bind
 * received.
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

public final class DialogBonusBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton bonusClose;

  @NonNull
  public final Button bonusCloseGold;

  @NonNull
  public final TextView bonusCode;

  @NonNull
  public final Button bonusCopyCode;

  @NonNull
  public final Button bonusCopyLink;

  @NonNull
  public final TextView bonusFreeMonth;

  @NonNull
  public final TextView bonusLink;

  private DialogBonusBinding(@NonNull FrameLayout rootView, @NonNull ImageButton bonusClose,
      @NonNull Button bonusCloseGold, @NonNull TextView bonusCode, @NonNull Button bonusCopyCode,
      @NonNull Button bonusCopyLink, @NonNull TextView bonusFreeMonth, @NonNull TextView bonusLink) {
    this.rootView = rootView;
    this.bonusClose = bonusClose;
    this.bonusCloseGold = bonusCloseGold;
    this.bonusCode = bonusCode;
    this.bonusCopyCode = bonusCopyCode;
    this.bonusCopyLink = bonusCopyLink;
    this.bonusFreeMonth = bonusFreeMonth;
    this.bonusLink = bonusLink;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBonusBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root has no parent until the caller adds getRoot to some container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBonusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can derive layout params from it, but attaching
    // is done separately; with attachToParent true and a null parent, addView throws.
    View root = inflater.inflate(R.layout.dialog_bonus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBonusBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.bonusClose;
      // The cast type comes from the assignment, so a view with this id that is not an ImageButton
      // throws ClassCastException rather than breaking out.
      ImageButton bonusClose = ViewBindings.findChildViewById(rootView, id);
      if (bonusClose == null) {
        break missingId;
      }

      id = R.id.bonusCloseGold;
      Button bonusCloseGold = ViewBindings.findChildViewById(rootView, id);
      if (bonusCloseGold == null) {
        break missingId;
      }

      id = R.id.bonusCode;
      TextView bonusCode = ViewBindings.findChildViewById(rootView, id);
      if (bonusCode == null) {
        break missingId;
      }

      id = R.id.bonusCopyCode;
      Button bonusCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (bonusCopyCode == null) {
        break missingId;
      }

      id = R.id.bonusCopyLink;
      Button bonusCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (bonusCopyLink == null) {
        break missingId;
      }

      id = R.id.bonusFreeMonth;
      TextView bonusFreeMonth = ViewBindings.findChildViewById(rootView, id);
      if (bonusFreeMonth == null) {
        break missingId;
      }

      id = R.id.bonusLink;
      TextView bonusLink = ViewBindings.findChildViewById(rootView, id);
      if (bonusLink == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order; several neighbours share a
      // type, so a swap would still compile.
      return new DialogBonusBinding((FrameLayout) rootView, bonusClose, bonusCloseGold, bonusCode,
          bonusCopyCode, bonusCopyLink, bonusFreeMonth, bonusLink);
    }
    // id names the lookup that broke out; with bonusCode missing, for instance, the earlier two
    // lookups passed and the message names R.id.bonusCode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
