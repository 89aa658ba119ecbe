/*
 * Wraps the chat-row layout, a LinearLayout root with an author TextView and a message TextView,
 * in one object with a field for each child. Both inflate methods create the layout and hand its
 * root to bind. A caller can also pass an already-inflated view straight to bind. bind resolves
 * both children once, so later code reads the fields instead of searching the tree again.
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

/**
 * View-binding para a linha individual do chat live.
 * Layout: {@code layout/item_live_chat_message.xml}
 */
public final class ItemLiveChatMessageBinding implements ViewBinding {
    /**
     * Kept private and reached through getRoot, whose return type narrows ViewBinding's View to
     * LinearLayout.
     */
    private final LinearLayout rootView;
    public final TextView txtChatAuthor;
    public final TextView txtChatMessage;

    private ItemLiveChatMessageBinding(LinearLayout rootView, TextView txtChatAuthor, TextView txtChatMessage) {
        this.rootView = rootView;
        this.txtChatAuthor = txtChatAuthor;
        this.txtChatMessage = txtChatMessage;
    }

    @Override public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ItemLiveChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLiveChatMessageBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach set to false, so the inflater builds layout params for
        // that parent but does not add the view. Attaching afterwards keeps root as the inflated
        // row, which bind needs. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.item_live_chat_message, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ItemLiveChatMessageBinding bind(@NonNull View rootView) {
        // id always holds the ID of the latest lookup, so when a search returns null it names the
        // first missing view for the exception below.
        int id = R.id.txt_chat_author;
        TextView txtChatAuthor = ViewBindings.findChildViewById(rootView, id);
        if (txtChatAuthor != null) {
            id = R.id.txt_chat_message;
            TextView txtChatMessage = ViewBindings.findChildViewById(rootView, id);
            // The root is cast only after both children are found, so a non-LinearLayout root
            // throws ClassCastException and not the missing-view error.
            if (txtChatMessage != null) return new ItemLiveChatMessageBinding((LinearLayout) rootView, txtChatAuthor, txtChatMessage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName gives the full name, e.g. "com.evromex.app:id/txt_chat_message".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
