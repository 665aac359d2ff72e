/*
 * Binds the log_item_layout row: bind finds the details and summary TextViews under a LinearLayout
 * root and keeps all three in one immutable object, reached either directly or through the inflate
 * methods.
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

import com.telriro.premiumhelper.R;

public final class LogItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView logItemDetails;

  @NonNull
  public final TextView logItemSummary;

  private LogItemLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView logItemDetails,
      @NonNull TextView logItemSummary) {
    this.rootView = rootView;
    this.logItemDetails = logItemDetails;
    this.logItemSummary = logItemSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so the returned root stays the row itself; parent
    // gets the row only through addView when attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.log_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogItemLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Details is checked before summary, so if both IDs are absent the exception names
    // log_item_details.
    missingId: {
      id = R.id.log_item_details;
      TextView logItemDetails = ViewBindings.findChildViewById(rootView, id);
      if (logItemDetails == null) {
        break missingId;
      }

      id = R.id.log_item_summary;
      TextView logItemSummary = ViewBindings.findChildViewById(rootView, id);
      if (logItemSummary == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new LogItemLayoutBinding((LinearLayout) rootView, logItemDetails, logItemSummary);
    }
    // id still holds the ID that failed, resolved to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
