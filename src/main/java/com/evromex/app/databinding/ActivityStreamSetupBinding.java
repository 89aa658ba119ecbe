/*
 * Inflates activity_stream_setup and binds eight of its child views to public final fields: two
 * go-live buttons, two mode cards, the stream key and URL inputs, a tab layout and a status text.
 * Both inflate overloads funnel into bind, which looks up each view in declaration order. It
 * builds the binding only when all eight are present; otherwise the first absent ID is reported by
 * name in a NullPointerException. getRoot hands back the ScrollView that bind cast from the view
 * it was given.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityStreamSetupBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot, which narrows the return type to ScrollView.
     */
    private final ScrollView rootView;

    public final MaterialButton btnKeyGoLive;

    public final MaterialButton btnYoutubeGoLive;

    public final MaterialCardView cardKeyMode;

    public final MaterialCardView cardYoutubeMode;

    public final TextInputEditText editStreamKey;

    public final TextInputEditText editStreamUrl;

    public final TabLayout tabStreamMode;

    public final TextView txtYoutubeSignedInStatus;

    private ActivityStreamSetupBinding(ScrollView rootView, MaterialButton btnKeyGoLive,
            MaterialButton btnYoutubeGoLive, MaterialCardView cardKeyMode,
            MaterialCardView cardYoutubeMode, TextInputEditText editStreamKey,
            TextInputEditText editStreamUrl, TabLayout tabStreamMode,
            TextView txtYoutubeSignedInStatus) {
        this.rootView = rootView;
        this.btnKeyGoLive = btnKeyGoLive;
        this.btnYoutubeGoLive = btnYoutubeGoLive;
        this.cardKeyMode = cardKeyMode;
        this.cardYoutubeMode = cardYoutubeMode;
        this.editStreamKey = editStreamKey;
        this.editStreamUrl = editStreamUrl;
        this.tabStreamMode = tabStreamMode;
        this.txtYoutubeSignedInStatus = txtYoutubeSignedInStatus;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Convenience overload with no parent and no attachment, so the returned root is detached
     * until the caller places it.
     */
    public static ActivityStreamSetupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityStreamSetupBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing false here and calling addView below keeps inflate's return value as the layout
        // root rather than the parent, so bind searches from the right view. A true attachToParent
        // with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_stream_setup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Does not inflate anything, so it can bind any view whose subtree already holds the eight
     * IDs, such as one inflated elsewhere.
     */
    public static ActivityStreamSetupBinding bind(View rootView) {
        int id;
        // id is overwritten before every lookup, and a break leaves it on the first ID not found.
        // For example, if the key field exists but the URL field does not, id holds
        // R.id.edit_stream_url, and tab_stream_mode and the status text are never searched.
        missingId: {
            id = R.id.btn_key_go_live;
            MaterialButton btnKeyGoLive = ViewBindings.findChildViewById(rootView, id);
            if (btnKeyGoLive == null) {
                break missingId;
            }

            id = R.id.btn_youtube_go_live;
            MaterialButton btnYoutubeGoLive = ViewBindings.findChildViewById(rootView, id);
            if (btnYoutubeGoLive == null) {
                break missingId;
            }

            id = R.id.card_key_mode;
            MaterialCardView cardKeyMode = ViewBindings.findChildViewById(rootView, id);
            if (cardKeyMode == null) {
                break missingId;
            }

            id = R.id.card_youtube_mode;
            MaterialCardView cardYoutubeMode = ViewBindings.findChildViewById(rootView, id);
            if (cardYoutubeMode == null) {
                break missingId;
            }

            id = R.id.edit_stream_key;
            TextInputEditText editStreamKey = ViewBindings.findChildViewById(rootView, id);
            if (editStreamKey == null) {
                break missingId;
            }

            id = R.id.edit_stream_url;
            TextInputEditText editStreamUrl = ViewBindings.findChildViewById(rootView, id);
            if (editStreamUrl == null) {
                break missingId;
            }

            id = R.id.tab_stream_mode;
            TabLayout tabStreamMode = ViewBindings.findChildViewById(rootView, id);
            if (tabStreamMode == null) {
                break missingId;
            }

            id = R.id.txt_youtube_signed_in_status;
            TextView txtYoutubeSignedInStatus = ViewBindings.findChildViewById(rootView, id);
            if (txtYoutubeSignedInStatus == null) {
                break missingId;
            }

            // All eight views were found. The cast throws ClassCastException if the root given to
            // bind is not a ScrollView.
            return new ActivityStreamSetupBinding((ScrollView) rootView, btnKeyGoLive,
                    btnYoutubeGoLive, cardKeyMode, cardYoutubeMode, editStreamKey, editStreamUrl,
                    tabStreamMode, txtYoutubeSignedInStatus);
        }
        // Converts the integer ID to its resource name, so the exception message names the layout
        // element rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
