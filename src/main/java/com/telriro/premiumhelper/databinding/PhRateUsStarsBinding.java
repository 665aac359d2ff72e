/*
 * Binds the ph_rate_us_stars layout, whose root is a CardView, to typed fields for its title,
 * hint, description, five reaction images, dismiss, negative and positive controls, and
 * containers. bind requires most of these views and throws on the first one that is missing. Three
 * of them, generalLeftGuide, generalRightGuide and starsContainer, are looked up without any
 * check. Those three fields may therefore be null and callers must test them before use, while
 * every other field is guaranteed non-null. Both inflate methods end in bind, so the same rules
 * apply however the binding is made.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

public final class PhRateUsStarsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView btnSendFeedback;

  /**
   * May be null: bind stores whatever the lookup returns for this guideline without failing.
   */
  @Nullable
  public final Guideline generalLeftGuide;

  @Nullable
  public final Guideline generalRightGuide;

  @NonNull
  public final ImageView ivArrowHint;

  @NonNull
  public final ImageView ivReaction1;

  @NonNull
  public final ImageView ivReaction2;

  @NonNull
  public final ImageView ivReaction3;

  @NonNull
  public final ImageView ivReaction4;

  @NonNull
  public final ImageView ivReaction5;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final ImageView rateDialogDismissButton;

  /**
   * Typed as a plain View, so only View methods such as click listeners and visibility are
   * available without a cast.
   */
  @NonNull
  public final View rateDialogNegativeButton;

  @NonNull
  public final TextView rateDialogPositiveButton;

  @NonNull
  public final ConstraintLayout reactionsContainer;

  /**
   * Unlike the two general guidelines, this one is required, and bind throws if it is absent.
   */
  @NonNull
  public final Guideline star5guideline;

  /**
   * May be null, since bind accepts a missing stars_container; check it before use.
   */
  @Nullable
  public final ConstraintLayout starsContainer;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes the three optional views as possibly null arguments; only bind calls it, after all the
   * required views have been found.
   */
  private PhRateUsStarsBinding(@NonNull CardView rootView, @NonNull TextView btnSendFeedback,
      @Nullable Guideline generalLeftGuide, @Nullable Guideline generalRightGuide,
      @NonNull ImageView ivArrowHint, @NonNull ImageView ivReaction1, @NonNull ImageView ivReaction2,
      @NonNull ImageView ivReaction3, @NonNull ImageView ivReaction4, @NonNull ImageView ivReaction5,
      @NonNull ConstraintLayout mainContainer, @NonNull ImageView rateDialogDismissButton,
      @NonNull View rateDialogNegativeButton, @NonNull TextView rateDialogPositiveButton,
      @NonNull ConstraintLayout reactionsContainer, @NonNull Guideline star5guideline,
      @Nullable ConstraintLayout starsContainer, @NonNull TextView tvDescription,
      @NonNull TextView tvHint, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSendFeedback = btnSendFeedback;
    this.generalLeftGuide = generalLeftGuide;
    this.generalRightGuide = generalRightGuide;
    this.ivArrowHint = ivArrowHint;
    this.ivReaction1 = ivReaction1;
    this.ivReaction2 = ivReaction2;
    this.ivReaction3 = ivReaction3;
    this.ivReaction4 = ivReaction4;
    this.ivReaction5 = ivReaction5;
    this.mainContainer = mainContainer;
    this.rateDialogDismissButton = rateDialogDismissButton;
    this.rateDialogNegativeButton = rateDialogNegativeButton;
    this.rateDialogPositiveButton = rateDialogPositiveButton;
    this.reactionsContainer = reactionsContainer;
    this.star5guideline = star5guideline;
    this.starsContainer = starsContainer;
    this.tvDescription = tvDescription;
    this.tvHint = tvHint;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PhRateUsStarsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the CardView's layout parameters from the XML are not applied until the
    // caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhRateUsStarsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below so the method returns the CardView root, not the parent; a
    // true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.ph_rate_us_stars, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhRateUsStarsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so a break leaves it naming the missing view; lookups run in
    // field order, and the first required miss ends the block.
    missingId: {
      id = R.id.btnSendFeedback;
      TextView btnSendFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnSendFeedback == null) {
        break missingId;
      }

      // Optional: there is no null check, so a missing guideline leaves this local null and the
      // lookups continue. id is still overwritten, so the error message can only ever name a
      // required view.
      id = R.id.generalLeftGuide;
      Guideline generalLeftGuide = ViewBindings.findChildViewById(rootView, id);

      id = R.id.generalRightGuide;
      Guideline generalRightGuide = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ivArrowHint;
      ImageView ivArrowHint = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowHint == null) {
        break missingId;
      }

      id = R.id.ivReaction1;
      ImageView ivReaction1 = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction1 == null) {
        break missingId;
      }

      id = R.id.ivReaction2;
      ImageView ivReaction2 = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction2 == null) {
        break missingId;
      }

      id = R.id.ivReaction3;
      ImageView ivReaction3 = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction3 == null) {
        break missingId;
      }

      id = R.id.ivReaction4;
      ImageView ivReaction4 = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction4 == null) {
        break missingId;
      }

      id = R.id.ivReaction5;
      ImageView ivReaction5 = ViewBindings.findChildViewById(rootView, id);
      if (ivReaction5 == null) {
        break missingId;
      }

      // For example, if ivReaction1 to ivReaction5 are all present but main_container is not, the
      // break here leaves id equal to R.id.main_container and the thrown message names it.
      id = R.id.main_container;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.rate_dialog_dismiss_button;
      ImageView rateDialogDismissButton = ViewBindings.findChildViewById(rootView, id);
      if (rateDialogDismissButton == null) {
        break missingId;
      }

      id = R.id.rate_dialog_negative_button;
      View rateDialogNegativeButton = ViewBindings.findChildViewById(rootView, id);
      if (rateDialogNegativeButton == null) {
        break missingId;
      }

      id = R.id.rate_dialog_positive_button;
      TextView rateDialogPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (rateDialogPositiveButton == null) {
        break missingId;
      }

      id = R.id.reactionsContainer;
      ConstraintLayout reactionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (reactionsContainer == null) {
        break missingId;
      }

      id = R.id.star5guideline;
      Guideline star5guideline = ViewBindings.findChildViewById(rootView, id);
      if (star5guideline == null) {
        break missingId;
      }

      // Optional like the two general guidelines; a null result is passed on to the constructor
      // unchanged.
      id = R.id.stars_container;
      ConstraintLayout starsContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires rootView to be a CardView, the type of this layout's root; any other
      // view throws ClassCastException.
      return new PhRateUsStarsBinding((CardView) rootView, btnSendFeedback, generalLeftGuide,
          generalRightGuide, ivArrowHint, ivReaction1, ivReaction2, ivReaction3, ivReaction4,
          ivReaction5, mainContainer, rateDialogDismissButton, rateDialogNegativeButton,
          rateDialogPositiveButton, reactionsContainer, star5guideline, starsContainer,
          tvDescription, tvHint, tvTitle);
    }
    // Reached only through a break; the resource name of the failed ID goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
