/*
 * Binds the drag-trash layout, a LinearLayout root with an icon ImageView and a label TextView.
 * The root is also exposed as the container field. The inflate methods create the view and pass it
 * to bind. bind looks up the icon, then the label, and throws an exception naming the first ID it
 * cannot find.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;

/**
 * View-binding da lixeira de arrastar.
 * Layout: {@code layout/view_drag_trash.xml}
 */
public final class ViewDragTrashBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView imgTrashIcon;
    /**
     * The same object as rootView, not a separate child; bind fills it by casting the root.
     */
    public final LinearLayout trashContainer;
    public final TextView txtTrashLabel;

    private ViewDragTrashBinding(LinearLayout rootView, ImageView imgTrashIcon,
                                 LinearLayout trashContainer, TextView txtTrashLabel) {
        this.rootView = rootView;
        this.imgTrashIcon = imgTrashIcon;
        this.trashContainer = trashContainer;
        this.txtTrashLabel = txtTrashLabel;
    }

    @Override public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ViewDragTrashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewDragTrashBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Inflating without attaching keeps root as the trash view rather than the parent. A true
        // attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.view_drag_trash, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ViewDragTrashBinding bind(@NonNull View rootView) {
        // The icon is searched first; if it is missing, id stays R.id.img_trash_icon and the label
        // is never searched.
        int id = R.id.img_trash_icon;
        ImageView imgTrashIcon = ViewBindings.findChildViewById(rootView, id);
        if (imgTrashIcon != null) {
            // The root is cast here, before the label lookup. A root that is not a LinearLayout
            // fails with ClassCastException even when the label is also missing.
            LinearLayout trashContainer = (LinearLayout) rootView;
            id = R.id.txt_trash_label;
            TextView txtTrashLabel = ViewBindings.findChildViewById(rootView, id);
            if (txtTrashLabel != null) {
                return new ViewDragTrashBinding((LinearLayout) rootView, imgTrashIcon,
                        trashContainer, txtTrashLabel);
            }
        }
        // Only a missing icon or label reaches this point, and id holds whichever was searched
        // last.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
