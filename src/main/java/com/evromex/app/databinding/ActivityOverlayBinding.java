/*
 * Binds the activity_overlay layout's views to typed fields, including buttons, a seek bar, a
 * spinner, a switch and a text input. The inflate overloads inflate the layout and pass the root
 * to bind. bind then finds fourteen views by id in turn and builds the instance only if none is
 * missing. Any gap ends in an exception naming the first absent id. getRoot returns the
 * ConstraintLayout at the top of the layout.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityOverlayBinding implements ViewBinding {
  /**
   * Set from the root passed to bind, cast to ConstraintLayout; a layout whose top element is
   * another type fails at that cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field's type must match the class of the view with the same-named id, or bind throws
   * ClassCastException while assigning it; on a built instance none is null.
   */
  @NonNull
  public final TextView bitrateView;

  @NonNull
  public final MaterialButton btnPickOverlay;

  @NonNull
  public final MaterialButton btnToggleStream;

  @NonNull
  public final MaterialButton btnYoutubePreset;

  @NonNull
  public final TextView chromaLabel;

  @NonNull
  public final SeekBar chromaSeekBar;

  @NonNull
  public final LinearLayout controlPanel;

  @NonNull
  public final TextView overlayFileName;

  @NonNull
  public final TextView qualityLabel;

  @NonNull
  public final Spinner qualitySpinner;

  @NonNull
  public final TextInputEditText rtmpInput;

  @NonNull
  public final TextInputLayout rtmpInputLayout;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final MaterialSwitch switchLiveChat;

  /**
   * Only bind calls this, after checking all fourteen references, so the constructor performs no
   * checks of its own.
   */
  private ActivityOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView bitrateView, @NonNull MaterialButton btnPickOverlay,
      @NonNull MaterialButton btnToggleStream, @NonNull MaterialButton btnYoutubePreset,
      @NonNull TextView chromaLabel, @NonNull SeekBar chromaSeekBar,
      @NonNull LinearLayout controlPanel, @NonNull TextView overlayFileName,
      @NonNull TextView qualityLabel, @NonNull Spinner qualitySpinner,
      @NonNull TextInputEditText rtmpInput, @NonNull TextInputLayout rtmpInputLayout,
      @NonNull TextView statusBadge, @NonNull MaterialSwitch switchLiveChat) {
    this.rootView = rootView;
    this.bitrateView = bitrateView;
    this.btnPickOverlay = btnPickOverlay;
    this.btnToggleStream = btnToggleStream;
    this.btnYoutubePreset = btnYoutubePreset;
    this.chromaLabel = chromaLabel;
    this.chromaSeekBar = chromaSeekBar;
    this.controlPanel = controlPanel;
    this.overlayFileName = overlayFileName;
    this.qualityLabel = qualityLabel;
    this.qualitySpinner = qualitySpinner;
    this.rtmpInput = rtmpInput;
    this.rtmpInputLayout = rtmpInputLayout;
    this.statusBadge = statusBadge;
    this.switchLiveChat = switchLiveChat;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, so the view is neither attached nor given a
    // container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching so that inflate returns the layout root; the manual
    // addView below does the attaching, and it needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOverlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.bitrateView;
      // The lookup searches beneath rootView; null here sends control straight to the throw with
      // id still set to R.id.bitrateView.
      TextView bitrateView = ViewBindings.findChildViewById(rootView, id);
      if (bitrateView == null) {
        break missingId;
      }

      id = R.id.btnPickOverlay;
      MaterialButton btnPickOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPickOverlay == null) {
        break missingId;
      }

      id = R.id.btnToggleStream;
      MaterialButton btnToggleStream = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleStream == null) {
        break missingId;
      }

      id = R.id.btnYoutubePreset;
      MaterialButton btnYoutubePreset = ViewBindings.findChildViewById(rootView, id);
      if (btnYoutubePreset == null) {
        break missingId;
      }

      id = R.id.chromaLabel;
      TextView chromaLabel = ViewBindings.findChildViewById(rootView, id);
      if (chromaLabel == null) {
        break missingId;
      }

      id = R.id.chromaSeekBar;
      SeekBar chromaSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (chromaSeekBar == null) {
        break missingId;
      }

      id = R.id.controlPanel;
      LinearLayout controlPanel = ViewBindings.findChildViewById(rootView, id);
      if (controlPanel == null) {
        break missingId;
      }

      id = R.id.overlayFileName;
      TextView overlayFileName = ViewBindings.findChildViewById(rootView, id);
      if (overlayFileName == null) {
        break missingId;
      }

      id = R.id.qualityLabel;
      TextView qualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (qualityLabel == null) {
        break missingId;
      }

      id = R.id.qualitySpinner;
      Spinner qualitySpinner = ViewBindings.findChildViewById(rootView, id);
      if (qualitySpinner == null) {
        break missingId;
      }

      id = R.id.rtmpInput;
      TextInputEditText rtmpInput = ViewBindings.findChildViewById(rootView, id);
      if (rtmpInput == null) {
        break missingId;
      }

      id = R.id.rtmpInputLayout;
      TextInputLayout rtmpInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (rtmpInputLayout == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.switchLiveChat;
      MaterialSwitch switchLiveChat = ViewBindings.findChildViewById(rootView, id);
      if (switchLiveChat == null) {
        break missingId;
      }

      // All locals are non-null here, and the root cast fixes getRoot's return type to
      // ConstraintLayout.
      return new ActivityOverlayBinding((ConstraintLayout) rootView, bitrateView, btnPickOverlay,
          btnToggleStream, btnYoutubePreset, chromaLabel, chromaSeekBar, controlPanel,
          overlayFileName, qualityLabel, qualitySpinner, rtmpInput, rtmpInputLayout, statusBadge,
          switchLiveChat);
    }
    // The failed id is turned into its resource name, so a missing seek bar gives
    // "com.evromex.app:id/chromaSeekBar" in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked NullPointerException means a layout lacking any required view crashes at bind
    // time rather than later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
