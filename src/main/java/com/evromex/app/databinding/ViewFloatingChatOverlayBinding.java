/*
 * Binds the floating chat window layout. Its MaterialCardView root is exposed twice: through
 * getRoot and as cardChatOverlay. The layout also holds a LinearLayout header and a RecyclerView.
 * The inflate methods create the card and pass it to bind. bind casts the root first, then
 * requires the header and the list in that order. It throws an exception naming the first missing
 * ID. The binding itself only locates these views; filling the list and handling the header are
 * left to whoever holds the fields.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.card.MaterialCardView;

/**
 * View-binding da janela flutuante de chat live.
 * Layout: {@code layout/view_floating_chat_overlay.xml}
 */
public final class ViewFloatingChatOverlayBinding implements ViewBinding {
    /**
     * Private; getRoot returns it typed as MaterialCardView.
     */
    private final MaterialCardView rootView;
    /**
     * Always the same object as rootView, since bind derives it from the root rather than by an ID
     * search.
     */
    public final MaterialCardView cardChatOverlay;
    public final LinearLayout chatHeaderDrag;
    public final RecyclerView recyclerLiveChat;

    private ViewFloatingChatOverlayBinding(MaterialCardView rootView,
                                           MaterialCardView cardChatOverlay,
                                           LinearLayout chatHeaderDrag,
                                           RecyclerView recyclerLiveChat) {
        this.rootView = rootView;
        this.cardChatOverlay = cardChatOverlay;
        this.chatHeaderDrag = chatHeaderDrag;
        this.recyclerLiveChat = recyclerLiveChat;
    }

    @Override public MaterialCardView getRoot() { return rootView; }

    @NonNull
    public static ViewFloatingChatOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewFloatingChatOverlayBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent,
                                                         boolean attachToParent) {
        // attach is false so that root is the card itself, which bind needs to cast. A true
        // attachToParent requires parent to be non-null.
        View root = inflater.inflate(R.layout.view_floating_chat_overlay, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ViewFloatingChatOverlayBinding bind(@NonNull View rootView) {
        // The cast happens before any ID lookup. A root that is not a MaterialCardView throws
        // ClassCastException at once, and the missing-view message is never built.
        MaterialCardView cardChatOverlay = (MaterialCardView) rootView;
        // The header is searched first, then the RecyclerView; id always keeps the latest one
        // searched.
        int id = R.id.chat_header_drag;
        LinearLayout chatHeaderDrag = ViewBindings.findChildViewById(rootView, id);
        if (chatHeaderDrag != null) {
            id = R.id.recycler_live_chat;
            RecyclerView recyclerLiveChat = ViewBindings.findChildViewById(rootView, id);
            if (recyclerLiveChat != null) {
                // Both constructor arguments come from the same rootView, so the two card fields
                // cannot differ.
                return new ViewFloatingChatOverlayBinding((MaterialCardView) rootView,
                        cardChatOverlay, chatHeaderDrag, recyclerLiveChat);
            }
        }
        // If the header exists but the RecyclerView is absent, id is R.id.recycler_live_chat and
        // that name goes into the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
