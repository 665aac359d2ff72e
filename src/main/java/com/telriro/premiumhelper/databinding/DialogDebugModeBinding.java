/*
 * Gives typed access to the views of the dialog_debug_mode layout, so callers need no findViewById
 * calls or casts. A caller either inflates the layout with one of the two inflate methods or
 * passes an already inflated root to bind. Both routes end in bind, which looks up all eleven
 * child views and stores them with the root in one immutable instance. A binding is returned only
 * when every view is present, so none of its fields is ever null.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

public final class DialogDebugModeBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts it to LinearLayout, so the
   * layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton btnAds;

  @NonNull
  public final RadioButton btnAnalytic;

  @NonNull
  public final Button btnClearAll;

  @NonNull
  public final Button btnExportAll;

  @NonNull
  public final RadioButton btnNetwork;

  @NonNull
  public final Button collapseExpandButton;

  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final EditText edtFilter;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final RecyclerView logsList;

  @NonNull
  public final RadioGroup sections;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private DialogDebugModeBinding(@NonNull LinearLayout rootView, @NonNull RadioButton btnAds,
      @NonNull RadioButton btnAnalytic, @NonNull Button btnClearAll, @NonNull Button btnExportAll,
      @NonNull RadioButton btnNetwork, @NonNull Button collapseExpandButton,
      @NonNull ConstraintLayout content, @NonNull EditText edtFilter,
      @NonNull LinearLayout headerRow, @NonNull RecyclerView logsList,
      @NonNull RadioGroup sections) {
    this.rootView = rootView;
    this.btnAds = btnAds;
    this.btnAnalytic = btnAnalytic;
    this.btnClearAll = btnClearAll;
    this.btnExportAll = btnExportAll;
    this.btnNetwork = btnNetwork;
    this.collapseExpandButton = collapseExpandButton;
    this.content = content;
    this.edtFilter = edtFilter;
    this.headerRow = headerRow;
    this.logsList = logsList;
    this.sections = sections;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDebugModeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout parameters are not applied, so the caller must supply
    // them when adding the view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDebugModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root can get layout params from it, but attaching is done by
    // hand below so the returned view is the layout root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_debug_mode, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDebugModeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each ID is stored in id before its lookup, so a break leaves id holding the missing view's
    // ID. Lookups run in a fixed order and stop at the first miss; for example, if btnAds exists
    // but btnAnalytic does not, the message names btnAnalytic and no later IDs are checked.
    missingId: {
      id = R.id.btnAds;
      RadioButton btnAds = ViewBindings.findChildViewById(rootView, id);
      if (btnAds == null) {
        break missingId;
      }

      id = R.id.btnAnalytic;
      RadioButton btnAnalytic = ViewBindings.findChildViewById(rootView, id);
      if (btnAnalytic == null) {
        break missingId;
      }

      id = R.id.btnClearAll;
      Button btnClearAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.btnExportAll;
      Button btnExportAll = ViewBindings.findChildViewById(rootView, id);
      if (btnExportAll == null) {
        break missingId;
      }

      id = R.id.btnNetwork;
      RadioButton btnNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnNetwork == null) {
        break missingId;
      }

      id = R.id.collapse_expand_button;
      Button collapseExpandButton = ViewBindings.findChildViewById(rootView, id);
      if (collapseExpandButton == null) {
        break missingId;
      }

      id = R.id.content;
      ConstraintLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.edtFilter;
      EditText edtFilter = ViewBindings.findChildViewById(rootView, id);
      if (edtFilter == null) {
        break missingId;
      }

      id = R.id.header_row;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      id = R.id.logsList;
      RecyclerView logsList = ViewBindings.findChildViewById(rootView, id);
      if (logsList == null) {
        break missingId;
      }

      id = R.id.sections;
      RadioGroup sections = ViewBindings.findChildViewById(rootView, id);
      if (sections == null) {
        break missingId;
      }

      // The cast assumes rootView is this layout's LinearLayout root; any other view type throws
      // ClassCastException.
      return new DialogDebugModeBinding((LinearLayout) rootView, btnAds, btnAnalytic, btnClearAll,
          btnExportAll, btnNetwork, collapseExpandButton, content, edtFilter, headerRow, logsList,
          sections);
    }
    // Reached only through a break; the numeric ID is turned into its resource name so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
