/*
 * Binds the fragment_logs layout's views to typed fields, either by inflating the layout or from
 * an existing root view. bind looks up each child by ID in a fixed order and stops at the first
 * one that is missing. It then throws a NullPointerException naming that ID's resource. The root
 * must be a LinearLayout for the final cast to succeed.
 */
package com.telriro.premiumhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telriro.premiumhelper.R;

/**
 * Binding for fragment_logs: the log list, the opened log's web view and the back and share
 * buttons, all required.
 */
public final class FragmentLogsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivShareLog;

  @NonNull
  public final FrameLayout logsOpenLayout;

  @NonNull
  public final WebView logsWebView;

  @NonNull
  public final RecyclerView rvLogs;

  private FragmentLogsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivShareLog, @NonNull FrameLayout logsOpenLayout,
      @NonNull WebView logsWebView, @NonNull RecyclerView rvLogs) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivShareLog = ivShareLog;
    this.logsOpenLayout = logsOpenLayout;
    this.logsWebView = logsWebView;
    this.rvLogs = rvLogs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added only when asked. parent must be non-null when
    // attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.fragment_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogsBinding bind(@NonNull View rootView) {
    // id always holds the ID being looked up, so after a break it names the view that was missing.
    int id;
    // This is a labelled block: any break skips the return and lands on the error path below.
    missingId: {
      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivShareLog;
      ImageView ivShareLog = ViewBindings.findChildViewById(rootView, id);
      if (ivShareLog == null) {
        break missingId;
      }

      id = R.id.logsOpenLayout;
      FrameLayout logsOpenLayout = ViewBindings.findChildViewById(rootView, id);
      if (logsOpenLayout == null) {
        break missingId;
      }

      id = R.id.logsWebView;
      WebView logsWebView = ViewBindings.findChildViewById(rootView, id);
      if (logsWebView == null) {
        break missingId;
      }

      id = R.id.rvLogs;
      RecyclerView rvLogs = ViewBindings.findChildViewById(rootView, id);
      if (rvLogs == null) {
        break missingId;
      }

      // Reached only when all five views were found. A root that is not a LinearLayout makes this
      // cast throw ClassCastException.
      return new FragmentLogsBinding((LinearLayout) rootView, ivBack, ivShareLog, logsOpenLayout,
          logsWebView, rvLogs);
    }
    // getResourceName turns the numeric ID into a readable name such as the package plus
    // ":id/rvLogs" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
