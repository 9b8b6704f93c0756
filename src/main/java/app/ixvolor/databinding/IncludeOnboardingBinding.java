/*
 * Binds the onboarding layout, a FrameLayout root with a button and a text input found by id.
 * Inflation in either overload ends in bind, which checks both children, casts the root and builds
 * the instance; a child not found stops binding with an exception naming its id.
 */
package app.ixvolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.ixvolor.R;

public final class IncludeOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button onboardingGo;

  @NonNull
  public final EditText onboardingInput;

  /**
   * Same FrameLayout as rootView, reached by a cast rather than a lookup, so its presence is never
   * checked.
   */
  @NonNull
  public final FrameLayout onboardingRoot;

  private IncludeOnboardingBinding(@NonNull FrameLayout rootView, @NonNull Button onboardingGo,
      @NonNull EditText onboardingInput, @NonNull FrameLayout onboardingRoot) {
    this.rootView = rootView;
    this.onboardingGo = onboardingGo;
    this.onboardingInput = onboardingInput;
    this.onboardingRoot = onboardingRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that attaching stays under the caller's flag; the parent still
    // lends its layout params to the root.
    View root = inflater.inflate(R.layout.include_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOnboardingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.onboardingGo;
      // The lookup result is cast to the declared type at this assignment, so a view with this id
      // that is not a Button throws ClassCastException rather than breaking out.
      Button onboardingGo = ViewBindings.findChildViewById(rootView, id);
      if (onboardingGo == null) {
        break missingId;
      }

      id = R.id.onboardingInput;
      EditText onboardingInput = ViewBindings.findChildViewById(rootView, id);
      if (onboardingInput == null) {
        break missingId;
      }

      FrameLayout onboardingRoot = (FrameLayout) rootView;

      return new IncludeOnboardingBinding((FrameLayout) rootView, onboardingGo, onboardingInput,
          onboardingRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
