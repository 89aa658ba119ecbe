/*
 * Inflates the activity_live layout and holds seven of its child views, plus the root, in final
 * fields so callers reach them without repeated lookups. Both inflate overloads end in bind, which
 * searches for each ID in a fixed order. It returns a binding only when every view is found.
 * Otherwise the first missing one stops the search and raises a NullPointerException naming that
 * ID.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pedro.library.view.OpenGlView;

public final class ActivityLiveBinding implements ViewBinding {
    /**
     * Private and exposed only through getRoot. It is cast to ConstraintLayout in bind, so a root
     * of another type fails there with ClassCastException.
     */
    private final ConstraintLayout rootView;

    public final MaterialButton btnPause;

    public final MaterialButton btnRecord;

    public final MaterialButton btnStop;

    public final MaterialCardView cardPreview;

    public final LinearLayout headerLayout;

    public final OpenGlView openglView;

    public final TextView textStatus;

    private ActivityLiveBinding(ConstraintLayout rootView, MaterialButton btnPause,
            MaterialButton btnRecord, MaterialButton btnStop, MaterialCardView cardPreview,
            LinearLayout headerLayout, OpenGlView openglView, TextView textStatus) {
        this.rootView = rootView;
        this.btnPause = btnPause;
        this.btnRecord = btnRecord;
        this.btnStop = btnStop;
        this.cardPreview = cardPreview;
        this.headerLayout = headerLayout;
        this.openglView = openglView;
        this.textStatus = textStatus;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attachment, so the returned root stays detached until the caller
     * adds it somewhere.
     */
    public static ActivityLiveBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLiveBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching and adds the view afterward, so bind gets the layout root
        // itself rather than the parent. When attachToParent is true, parent must be non-null or
        // addView throws.
        View root = inflater.inflate(R.layout.activity_live, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLiveBinding bind(View rootView) {
        int id;
        // Each lookup first sets id to the view being searched. A break on null therefore leaves
        // id naming the absent view: if btn_record is missing, id still holds R.id.btn_record at
        // the throw, and the later IDs are never searched.
        missingId: {
            id = R.id.btn_pause;
            MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
            if (btnPause == null) {
                break missingId;
            }

            id = R.id.btn_record;
            MaterialButton btnRecord = ViewBindings.findChildViewById(rootView, id);
            if (btnRecord == null) {
                break missingId;
            }

            id = R.id.btn_stop;
            MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) {
                break missingId;
            }

            id = R.id.card_preview;
            MaterialCardView cardPreview = ViewBindings.findChildViewById(rootView, id);
            if (cardPreview == null) {
                break missingId;
            }

            id = R.id.header_layout;
            LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.opengl_view;
            OpenGlView openglView = ViewBindings.findChildViewById(rootView, id);
            if (openglView == null) {
                break missingId;
            }

            id = R.id.text_status;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) {
                break missingId;
            }

            // Reached only when all seven lookups returned a view.
            return new ActivityLiveBinding((ConstraintLayout) rootView, btnPause, btnRecord,
                    btnStop, cardPreview, headerLayout, openglView, textStatus);
        }
        // Turns the numeric ID into its resource name for a readable error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
