/*
 * Binds the ph_review_bypass_dialog layout: a LinearLayout root holding a description TextView and
 * a Material text input field with its wrapping TextInputLayout. bind requires all three views and
 * throws an exception that names the first one missing. The inflate methods only create the view
 * tree and then call bind.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telriro.premiumhelper.R;

public final class PhReviewBypassDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView phBypassDescription;

  @NonNull
  public final TextInputEditText phBypassInput;

  @NonNull
  public final TextInputLayout phBypassInputLayout;

  private PhReviewBypassDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView phBypassDescription, @NonNull TextInputEditText phBypassInput,
      @NonNull TextInputLayout phBypassInputLayout) {
    this.rootView = rootView;
    this.phBypassDescription = phBypassDescription;
    this.phBypassInput = phBypassInput;
    this.phBypassInputLayout = phBypassInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhReviewBypassDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's XML layout parameters are not applied; set them when adding
    // the view elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhReviewBypassDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the return value as the dialog's own root; when
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.ph_review_bypass_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhReviewBypassDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id assignment comes before its lookup, so a break leaves id on the missing view. For
    // example, with the description present but ph_bypass_input absent, the message names
    // ph_bypass_input and the layout wrapper is never searched.
    missingId: {
      id = R.id.ph_bypass_description;
      TextView phBypassDescription = ViewBindings.findChildViewById(rootView, id);
      if (phBypassDescription == null) {
        break missingId;
      }

      id = R.id.ph_bypass_input;
      TextInputEditText phBypassInput = ViewBindings.findChildViewById(rootView, id);
      if (phBypassInput == null) {
        break missingId;
      }

      id = R.id.ph_bypass_input_layout;
      TextInputLayout phBypassInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (phBypassInputLayout == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new PhReviewBypassDialogBinding((LinearLayout) rootView, phBypassDescription,
          phBypassInput, phBypassInputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
