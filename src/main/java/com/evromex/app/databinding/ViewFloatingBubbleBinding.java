/*
 * Binds the floating-bubble layout, a FrameLayout root containing an inner FrameLayout, a logo
 * ImageView and a plain View, into fields callers can use directly. The inflate methods build the
 * view and pass the root to bind. bind requires all three children in a fixed order, and the first
 * absent one ends the search with an exception naming its ID.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;

/**
 * View-binding da bolha flutuante.
 * Layout: {@code layout/view_floating_bubble.xml}
 */
public final class ViewFloatingBubbleBinding implements ViewBinding {
    /**
     * Private and returned by getRoot as a FrameLayout.
     */
    private final FrameLayout rootView;
    public final FrameLayout cardBubble;
    public final ImageView imgLogo;
    /**
     * Typed as plain View, so any widget class under this ID is accepted; bind checks only that it
     * exists.
     */
    public final View liveDot;

    private ViewFloatingBubbleBinding(FrameLayout rootView,
                                      FrameLayout cardBubble,
                                      ImageView imgLogo,
                                      View liveDot) {
        this.rootView = rootView;
        this.cardBubble = cardBubble;
        this.imgLogo = imgLogo;
        this.liveDot = liveDot;
    }

    @Override public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ViewFloatingBubbleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewFloatingBubbleBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // attach is false so that root is the bubble view and not the parent; attaching is done on
        // the next line. A true attachToParent requires a non-null parent.
        View root = inflater.inflate(R.layout.view_floating_bubble, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ViewFloatingBubbleBinding bind(@NonNull View rootView) {
        // Order is card, logo, dot. If the card and logo exist but live_dot does not, id ends as
        // R.id.live_dot and nothing further is searched.
        int id = R.id.card_bubble;
        FrameLayout cardBubble = ViewBindings.findChildViewById(rootView, id);
        if (cardBubble != null) {
            id = R.id.img_logo;
            ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgLogo != null) {
                id = R.id.live_dot;
                View liveDot = ViewBindings.findChildViewById(rootView, id);
                if (liveDot != null) {
                    // The root is cast last, after all three lookups succeed, so a wrong root type
                    // shows up as ClassCastException.
                    return new ViewFloatingBubbleBinding((FrameLayout) rootView,
                            cardBubble, imgLogo, liveDot);
                }
            }
        }
        // Built only on the failure path. No binding object exists at this point, so callers never
        // receive a partly filled one.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
