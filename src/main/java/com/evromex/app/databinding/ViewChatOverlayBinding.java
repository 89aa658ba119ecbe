/*
 * Binds the view_chat_overlay layout, whose root is a LinearLayout, to a binding with three typed
 * fields. The snake_case ids chat_scroll, chat_text and close_chat map to camelCase fields.
 * Inflation and lookup follow the same inflate-then-bind path, failing on the first missing view.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;

public final class ViewChatOverlayBinding implements ViewBinding {
  /**
   * Set by bind's cast of the root to LinearLayout; any other root type fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView chatScroll;

  @NonNull
  public final TextView chatText;

  @NonNull
  public final ImageView closeChat;

  private ViewChatOverlayBinding(@NonNull LinearLayout rootView, @NonNull ScrollView chatScroll,
      @NonNull TextView chatText, @NonNull ImageView closeChat) {
    this.rootView = rootView;
    this.chatScroll = chatScroll;
    this.chatText = chatText;
    this.closeChat = closeChat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView lets bind receive the layout root;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_chat_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatOverlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Checks run in order chat_scroll, chat_text, close_chat, and only the first one missing is
    // reported.
    missingId: {
      id = R.id.chat_scroll;
      ScrollView chatScroll = ViewBindings.findChildViewById(rootView, id);
      if (chatScroll == null) {
        break missingId;
      }

      id = R.id.chat_text;
      TextView chatText = ViewBindings.findChildViewById(rootView, id);
      if (chatText == null) {
        break missingId;
      }

      id = R.id.close_chat;
      ImageView closeChat = ViewBindings.findChildViewById(rootView, id);
      if (closeChat == null) {
        break missingId;
      }

      // Reached only if all three lookups returned views.
      return new ViewChatOverlayBinding((LinearLayout) rootView, chatScroll, chatText, closeChat);
    }
    // The message carries the full resource name of the failed id, for example ending in
    // id/close_chat.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
