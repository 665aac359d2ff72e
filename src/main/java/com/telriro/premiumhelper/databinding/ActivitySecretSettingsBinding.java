/*
 * Gives typed access to the views of the activity_secret_settings layout: inflate creates the view
 * tree and passes it to bind. bind looks up every required child by id and only then builds the
 * binding. The layout's root must be a ConstraintLayout, and it is kept twice, once behind getRoot
 * and once as the public rootView field. A missing child makes bind throw a NullPointerException
 * naming that child's resource, so a binding never exists with an unset field.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.telriro.premiumhelper.R;

public final class ActivitySecretSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView_;

  /**
   * Every public field below is non-null once bind returns, because bind throws before
   * construction if any lookup comes back null.
   */
  @NonNull
  public final LinearLayout adInspectorLayout;

  @NonNull
  public final MaterialButton btnAdmob;

  @NonNull
  public final MaterialButton btnApplovin;

  @NonNull
  public final MaterialButton btnFetchRemote;

  @NonNull
  public final MaterialButton btnOnboarding;

  @NonNull
  public final MaterialButton btnOnetime;

  @NonNull
  public final MaterialButton btnRelaunch;

  @NonNull
  public final MaterialButton btnViewHideConfig;

  @NonNull
  public final MaterialButton buttonFirebase;

  @NonNull
  public final MaterialButton buttonToto;

  @NonNull
  public final MaterialButtonToggleGroup configSource;

  @NonNull
  public final ConstraintLayout containerToto;

  /**
   * The three divider fields are typed as plain View, so only View methods are available on them
   * without a cast.
   */
  @NonNull
  public final View dividerAdInspector;

  @NonNull
  public final View dividerForcedConfig;

  @NonNull
  public final View dividerToto;

  @NonNull
  public final MaterialButtonToggleGroup forcedConfigSource;

  @NonNull
  public final MaterialButton forcedConfigSourceFirebase;

  @NonNull
  public final MaterialButton forcedConfigSourceNone;

  @NonNull
  public final MaterialButton forcedConfigSourceToto;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final RecyclerView itemsRV;

  @NonNull
  public final ConstraintLayout offeringLayout;

  @NonNull
  public final RecyclerView paramsList;

  /**
   * Holds the layout root itself rather than a looked-up child: bind passes rootView2, its own
   * cast of the root view, so this field and rootView_ are the same object.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * bind looks up these four TextViews after the root cast, in declaration order.
   */
  @NonNull
  public final TextView tvAdInspector;

  @NonNull
  public final TextView tvItemForcedSource;

  @NonNull
  public final TextView tvItemPurchase;

  @NonNull
  public final TextView tvTotoStatus;

  /**
   * Only bind calls this constructor, and its argument list must follow this parameter order
   * exactly. Twelve parameters are MaterialButton, and others share types too, so swapping two
   * same-typed arguments would still compile while wiring the wrong view to a field.
   */
  private ActivitySecretSettingsBinding(@NonNull ConstraintLayout rootView_,
      @NonNull LinearLayout adInspectorLayout, @NonNull MaterialButton btnAdmob,
      @NonNull MaterialButton btnApplovin, @NonNull MaterialButton btnFetchRemote,
      @NonNull MaterialButton btnOnboarding, @NonNull MaterialButton btnOnetime,
      @NonNull MaterialButton btnRelaunch, @NonNull MaterialButton btnViewHideConfig,
      @NonNull MaterialButton buttonFirebase, @NonNull MaterialButton buttonToto,
      @NonNull MaterialButtonToggleGroup configSource, @NonNull ConstraintLayout containerToto,
      @NonNull View dividerAdInspector, @NonNull View dividerForcedConfig,
      @NonNull View dividerToto, @NonNull MaterialButtonToggleGroup forcedConfigSource,
      @NonNull MaterialButton forcedConfigSourceFirebase,
      @NonNull MaterialButton forcedConfigSourceNone,
      @NonNull MaterialButton forcedConfigSourceToto, @NonNull FrameLayout fragmentContainer,
      @NonNull RecyclerView itemsRV, @NonNull ConstraintLayout offeringLayout,
      @NonNull RecyclerView paramsList, @NonNull ConstraintLayout rootView,
      @NonNull TextView tvAdInspector, @NonNull TextView tvItemForcedSource,
      @NonNull TextView tvItemPurchase, @NonNull TextView tvTotoStatus) {
    this.rootView_ = rootView_;
    this.adInspectorLayout = adInspectorLayout;
    this.btnAdmob = btnAdmob;
    this.btnApplovin = btnApplovin;
    this.btnFetchRemote = btnFetchRemote;
    this.btnOnboarding = btnOnboarding;
    this.btnOnetime = btnOnetime;
    this.btnRelaunch = btnRelaunch;
    this.btnViewHideConfig = btnViewHideConfig;
    this.buttonFirebase = buttonFirebase;
    this.buttonToto = buttonToto;
    this.configSource = configSource;
    this.containerToto = containerToto;
    this.dividerAdInspector = dividerAdInspector;
    this.dividerForcedConfig = dividerForcedConfig;
    this.dividerToto = dividerToto;
    this.forcedConfigSource = forcedConfigSource;
    this.forcedConfigSourceFirebase = forcedConfigSourceFirebase;
    this.forcedConfigSourceNone = forcedConfigSourceNone;
    this.forcedConfigSourceToto = forcedConfigSourceToto;
    this.fragmentContainer = fragmentContainer;
    this.itemsRV = itemsRV;
    this.offeringLayout = offeringLayout;
    this.paramsList = paramsList;
    this.rootView = rootView;
    this.tvAdInspector = tvAdInspector;
    this.tvItemForcedSource = tvItemForcedSource;
    this.tvItemPurchase = tvItemPurchase;
    this.tvTotoStatus = tvTotoStatus;
  }

  /**
   * Returns rootView_, the same view as the public rootView field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  /**
   * Delegates with a null parent and no attachment, so the inflater has no parent from which to
   * build layout params for the root.
   */
  @NonNull
  public static ActivitySecretSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySecretSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed even though attachment is false, so the root gets layout params generated
    // by parent; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_secret_settings, parent, false);
    // Callers asking to attach must pass a non-null parent, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the inflated layout root, a ViewGroup containing the required views; the
   * lookups search its children and their descendants by id.
   */
  @NonNull
  public static ActivitySecretSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is overwritten before every lookup, so after a break it names the view that was missing.
    // For example, if btn_applovin is absent, the adInspectorLayout and btn_admob lookups have
    // succeeded, id holds R.id.btn_applovin, the walk stops, and no later id is looked up.
    missingId: {
      id = R.id.adInspectorLayout;
      LinearLayout adInspectorLayout = ViewBindings.findChildViewById(rootView, id);
      if (adInspectorLayout == null) {
        break missingId;
      }

      id = R.id.btn_admob;
      MaterialButton btnAdmob = ViewBindings.findChildViewById(rootView, id);
      if (btnAdmob == null) {
        break missingId;
      }

      id = R.id.btn_applovin;
      MaterialButton btnApplovin = ViewBindings.findChildViewById(rootView, id);
      if (btnApplovin == null) {
        break missingId;
      }

      id = R.id.btnFetchRemote;
      MaterialButton btnFetchRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnFetchRemote == null) {
        break missingId;
      }

      id = R.id.btn_onboarding;
      MaterialButton btnOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnOnboarding == null) {
        break missingId;
      }

      id = R.id.btn_onetime;
      MaterialButton btnOnetime = ViewBindings.findChildViewById(rootView, id);
      if (btnOnetime == null) {
        break missingId;
      }

      id = R.id.btn_relaunch;
      MaterialButton btnRelaunch = ViewBindings.findChildViewById(rootView, id);
      if (btnRelaunch == null) {
        break missingId;
      }

      id = R.id.btnViewHideConfig;
      MaterialButton btnViewHideConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHideConfig == null) {
        break missingId;
      }

      id = R.id.button_firebase;
      MaterialButton buttonFirebase = ViewBindings.findChildViewById(rootView, id);
      if (buttonFirebase == null) {
        break missingId;
      }

      id = R.id.button_toto;
      MaterialButton buttonToto = ViewBindings.findChildViewById(rootView, id);
      if (buttonToto == null) {
        break missingId;
      }

      id = R.id.configSource;
      MaterialButtonToggleGroup configSource = ViewBindings.findChildViewById(rootView, id);
      if (configSource == null) {
        break missingId;
      }

      id = R.id.containerToto;
      ConstraintLayout containerToto = ViewBindings.findChildViewById(rootView, id);
      if (containerToto == null) {
        break missingId;
      }

      id = R.id.dividerAdInspector;
      View dividerAdInspector = ViewBindings.findChildViewById(rootView, id);
      if (dividerAdInspector == null) {
        break missingId;
      }

      id = R.id.dividerForcedConfig;
      View dividerForcedConfig = ViewBindings.findChildViewById(rootView, id);
      if (dividerForcedConfig == null) {
        break missingId;
      }

      id = R.id.dividerToto;
      View dividerToto = ViewBindings.findChildViewById(rootView, id);
      if (dividerToto == null) {
        break missingId;
      }

      id = R.id.forcedConfigSource;
      MaterialButtonToggleGroup forcedConfigSource = ViewBindings.findChildViewById(rootView, id);
      if (forcedConfigSource == null) {
        break missingId;
      }

      id = R.id.forcedConfigSourceFirebase;
      MaterialButton forcedConfigSourceFirebase = ViewBindings.findChildViewById(rootView, id);
      if (forcedConfigSourceFirebase == null) {
        break missingId;
      }

      id = R.id.forcedConfigSourceNone;
      MaterialButton forcedConfigSourceNone = ViewBindings.findChildViewById(rootView, id);
      if (forcedConfigSourceNone == null) {
        break missingId;
      }

      id = R.id.forcedConfigSourceToto;
      MaterialButton forcedConfigSourceToto = ViewBindings.findChildViewById(rootView, id);
      if (forcedConfigSourceToto == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.itemsRV;
      RecyclerView itemsRV = ViewBindings.findChildViewById(rootView, id);
      if (itemsRV == null) {
        break missingId;
      }

      id = R.id.offeringLayout;
      ConstraintLayout offeringLayout = ViewBindings.findChildViewById(rootView, id);
      if (offeringLayout == null) {
        break missingId;
      }

      id = R.id.paramsList;
      RecyclerView paramsList = ViewBindings.findChildViewById(rootView, id);
      if (paramsList == null) {
        break missingId;
      }

      // The root is cast here instead of being looked up, because the public rootView field holds
      // the root itself. If the root is not a ConstraintLayout, this throws ClassCastException
      // before the remaining text views are checked.
      ConstraintLayout rootView2 = (ConstraintLayout) rootView;

      id = R.id.tvAdInspector;
      TextView tvAdInspector = ViewBindings.findChildViewById(rootView, id);
      if (tvAdInspector == null) {
        break missingId;
      }

      id = R.id.tvItemForcedSource;
      TextView tvItemForcedSource = ViewBindings.findChildViewById(rootView, id);
      if (tvItemForcedSource == null) {
        break missingId;
      }

      id = R.id.tvItemPurchase;
      TextView tvItemPurchase = ViewBindings.findChildViewById(rootView, id);
      if (tvItemPurchase == null) {
        break missingId;
      }

      id = R.id.tvTotoStatus;
      TextView tvTotoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTotoStatus == null) {
        break missingId;
      }

      // The root is cast again for rootView_, so getRoot and rootView return one object; the
      // arguments follow the constructor's parameter order.
      return new ActivitySecretSettingsBinding((ConstraintLayout) rootView, adInspectorLayout,
          btnAdmob, btnApplovin, btnFetchRemote, btnOnboarding, btnOnetime, btnRelaunch,
          btnViewHideConfig, buttonFirebase, buttonToto, configSource, containerToto,
          dividerAdInspector, dividerForcedConfig, dividerToto, forcedConfigSource,
          forcedConfigSourceFirebase, forcedConfigSourceNone, forcedConfigSourceToto,
          fragmentContainer, itemsRV, offeringLayout, paramsList, rootView2, tvAdInspector,
          tvItemForcedSource, tvItemPurchase, tvTotoStatus);
    }
    // Reached only through a break; the message uses the resource name of the first missing id
    // rather than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
