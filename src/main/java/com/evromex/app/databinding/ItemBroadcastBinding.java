/*
 * Connects the item_broadcast layout, a LinearLayout root holding a status text view and a title
 * text view, to two fields. inflate builds the tree and hands it to bind, which fails with the
 * missing view's resource name if either id is absent.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;

public final class ItemBroadcastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  private ItemBroadcastBinding(@NonNull LinearLayout rootView, @NonNull TextView textStatus,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBroadcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBroadcastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the root LayoutParams from that parent,
    // while leaving attachment to the caller.
    View root = inflater.inflate(R.layout.item_broadcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBroadcastBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; leaves the block with the id of the first missing one.
    int id;
    // text_status is looked up first, so it is the id reported when both views are absent.
    missingId: {
      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast requires the bound view to be the LinearLayout root; any other type throws
      // ClassCastException.
      return new ItemBroadcastBinding((LinearLayout) rootView, textStatus, textTitle);
    }
    // The integer id is turned into its package-qualified name so the message names the layout
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
