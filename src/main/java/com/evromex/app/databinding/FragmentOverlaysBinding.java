/*
 * Connects the fragment_overlays layout, whose root is a ScrollView, to eight public final fields:
 * four buttons, two switches and two text views. Both inflate paths produce a view tree and pass
 * it to bind. bind resolves each id in turn and builds the binding only when none is missing;
 * otherwise it throws with the resource name of the first gap. Apart from the root, an instance
 * keeps no state beyond these view references.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class FragmentOverlaysBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnOpenOverlaySettings;

  @NonNull
  public final MaterialButton btnSelectPauseVideo;

  @NonNull
  public final MaterialButton btnSelectVideo;

  @NonNull
  public final MaterialButton btnUnhideBubble;

  @NonNull
  public final MaterialSwitch switchChromaKey;

  @NonNull
  public final MaterialSwitch switchOverlay;

  @NonNull
  public final TextView txtPauseVideoName;

  @NonNull
  public final TextView txtSelectedVideoName;

  /**
   * Called only from bind, with views that have already been checked for null.
   */
  private FragmentOverlaysBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnOpenOverlaySettings, @NonNull MaterialButton btnSelectPauseVideo,
      @NonNull MaterialButton btnSelectVideo, @NonNull MaterialButton btnUnhideBubble,
      @NonNull MaterialSwitch switchChromaKey, @NonNull MaterialSwitch switchOverlay,
      @NonNull TextView txtPauseVideoName, @NonNull TextView txtSelectedVideoName) {
    this.rootView = rootView;
    this.btnOpenOverlaySettings = btnOpenOverlaySettings;
    this.btnSelectPauseVideo = btnSelectPauseVideo;
    this.btnSelectVideo = btnSelectVideo;
    this.btnUnhideBubble = btnUnhideBubble;
    this.switchChromaKey = switchChromaKey;
    this.switchOverlay = switchOverlay;
    this.txtPauseVideoName = txtPauseVideoName;
    this.txtSelectedVideoName = txtSelectedVideoName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root stored at construction; it is the same view object that was passed to bind.
    return rootView;
  }

  @NonNull
  public static FragmentOverlaysBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent-derived LayoutParams, for a caller that places the
    // view in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOverlaysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is carried out by the addView below rather than by the inflater, so one bind
    // call covers both cases; parent must not be null when it is true.
    View root = inflater.inflate(R.layout.fragment_overlays, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOverlaysBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; leaves the block with the id of the first missing one.
    int id;
    // The order of these lookups decides which id is reported. With btn_select_video and
    // switch_overlay both absent, the error names btn_select_video, and switch_overlay is never
    // searched.
    missingId: {
      id = R.id.btn_open_overlay_settings;
      MaterialButton btnOpenOverlaySettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenOverlaySettings == null) {
        break missingId;
      }

      id = R.id.btn_select_pause_video;
      MaterialButton btnSelectPauseVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectPauseVideo == null) {
        break missingId;
      }

      id = R.id.btn_select_video;
      MaterialButton btnSelectVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectVideo == null) {
        break missingId;
      }

      id = R.id.btn_unhide_bubble;
      MaterialButton btnUnhideBubble = ViewBindings.findChildViewById(rootView, id);
      if (btnUnhideBubble == null) {
        break missingId;
      }

      id = R.id.switch_chroma_key;
      MaterialSwitch switchChromaKey = ViewBindings.findChildViewById(rootView, id);
      if (switchChromaKey == null) {
        break missingId;
      }

      id = R.id.switch_overlay;
      MaterialSwitch switchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (switchOverlay == null) {
        break missingId;
      }

      id = R.id.txt_pause_video_name;
      TextView txtPauseVideoName = ViewBindings.findChildViewById(rootView, id);
      if (txtPauseVideoName == null) {
        break missingId;
      }

      id = R.id.txt_selected_video_name;
      TextView txtSelectedVideoName = ViewBindings.findChildViewById(rootView, id);
      if (txtSelectedVideoName == null) {
        break missingId;
      }

      // The cast assumes the bound view is the ScrollView root; any other type fails here with
      // ClassCastException, even though all children were found.
      return new FragmentOverlaysBinding((ScrollView) rootView, btnOpenOverlaySettings,
          btnSelectPauseVideo, btnSelectVideo, btnUnhideBubble, switchChromaKey, switchOverlay,
          txtPauseVideoName, txtSelectedVideoName);
    }
    // Turns the integer id that was current when the block was left into its package-qualified
    // resource name, so the message names the layout entry rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
