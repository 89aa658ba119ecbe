/*
 * Binds the camera overlay layout into one object with a field per view: a FrameLayout root
 * holding a CameraX PreviewView, an ImageView and a VideoView. Either inflate method creates the
 * layout and passes its root to bind. bind looks up the three children in a fixed order and stops
 * at the first one not found. It then throws an exception naming that ID, so a layout that drops
 * or renames one of these IDs fails when the binding is created and never yields a null field.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;

/**
 * View-binding do overlay de câmera.
 * Layout: {@code layout/view_camera_overlay.xml}
 */
public final class ViewCameraOverlayBinding implements ViewBinding {
    /**
     * Private and exposed only through getRoot, typed as FrameLayout.
     */
    private final FrameLayout rootView;
    public final PreviewView cameraPreview;
    public final ImageView closeOverlay;
    public final VideoView videoOverlayPreview;

    private ViewCameraOverlayBinding(FrameLayout rootView,
                                     PreviewView cameraPreview,
                                     ImageView closeOverlay,
                                     VideoView videoOverlayPreview) {
        this.rootView = rootView;
        this.cameraPreview = cameraPreview;
        this.closeOverlay = closeOverlay;
        this.videoOverlayPreview = videoOverlayPreview;
    }

    @Override public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ViewCameraOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no parent-derived layout params and is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewCameraOverlayBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent,
                                                   boolean attachToParent) {
        // attach is false here so that root is the overlay itself and not the parent; the view is
        // added by hand below. If attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.view_camera_overlay, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ViewCameraOverlayBinding bind(@NonNull View rootView) {
        // Search order is preview, close icon, video view. Each step overwrites id, and a null
        // result skips every later lookup and goes straight to the throw.
        int id = R.id.camera_preview;
        PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
        if (cameraPreview != null) {
            id = R.id.close_overlay;
            ImageView closeOverlay = ViewBindings.findChildViewById(rootView, id);
            if (closeOverlay != null) {
                id = R.id.video_overlay_preview;
                VideoView videoOverlayPreview = ViewBindings.findChildViewById(rootView, id);
                if (videoOverlayPreview != null) {
                    // The FrameLayout cast runs only after all three children exist. A root of
                    // another type therefore throws ClassCastException even though every ID was
                    // found.
                    return new ViewCameraOverlayBinding((FrameLayout) rootView,
                            cameraPreview, closeOverlay, videoOverlayPreview);
                }
            }
        }
        // Reached only when a lookup returned null. If the preview and close icon exist but the
        // video view is absent, id is R.id.video_overlay_preview and the message names it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
