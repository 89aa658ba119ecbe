/*
 * Connects the fragment_home layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_home and hands its root to bind. bind looks up each required child by id and
 * either builds the binding or throws, naming the first view it could not find. An instance holds
 * only references to views that live in the inflated hierarchy under the ScrollView root. Callers
 * use inflate or call bind on a tree they already have, then reach widgets through the public
 * final fields and the whole tree through getRoot.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.evromex.app.overlay.ChromaKeyPreviewGLView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.pedro.library.view.OpenGlView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the view it receives to that type; callers reach it
   * only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnGoLive;

  @NonNull
  public final MaterialButton btnHomeSelectVideo;

  @NonNull
  public final MaterialCardView cardHomePreview;

  @NonNull
  public final ChromaKeyPreviewGLView homePreviewChromaGl;

  @NonNull
  public final OpenGlView homePreviewOpengl;

  @NonNull
  public final SeekBar sliderHomeChroma;

  @NonNull
  public final MaterialSwitch switchHomeChroma;

  @NonNull
  public final TextView textChannelName;

  @NonNull
  public final TextView txtHomeChromaLabel;

  @NonNull
  public final TextView txtHomeVideoName;

  @NonNull
  public final TextView txtPreviewLiveBadge;

  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnGoLive,
      @NonNull MaterialButton btnHomeSelectVideo, @NonNull MaterialCardView cardHomePreview,
      @NonNull ChromaKeyPreviewGLView homePreviewChromaGl, @NonNull OpenGlView homePreviewOpengl,
      @NonNull SeekBar sliderHomeChroma, @NonNull MaterialSwitch switchHomeChroma,
      @NonNull TextView textChannelName, @NonNull TextView txtHomeChromaLabel,
      @NonNull TextView txtHomeVideoName, @NonNull TextView txtPreviewLiveBadge) {
    this.rootView = rootView;
    this.btnGoLive = btnGoLive;
    this.btnHomeSelectVideo = btnHomeSelectVideo;
    this.cardHomePreview = cardHomePreview;
    this.homePreviewChromaGl = homePreviewChromaGl;
    this.homePreviewOpengl = homePreviewOpengl;
    this.sliderHomeChroma = sliderHomeChroma;
    this.switchHomeChroma = switchHomeChroma;
    this.textChannelName = textChannelName;
    this.txtHomeChromaLabel = txtHomeChromaLabel;
    this.txtHomeVideoName = txtHomeVideoName;
    this.txtPreviewLiveBadge = txtPreviewLiveBadge;
  }

  /**
   * Narrows the ViewBinding return type from View to ScrollView, so callers can use scroll methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no LayoutParams from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; attaching happens by hand just below, so bind
    // sees the same complete tree in both cases, while a non-null parent still lets the inflater
    // build LayoutParams from it.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; leaves the block with the id of the first missing one.
    int id;
    // The lookups run in a fixed order and stop at the first failure. If btn_go_live and
    // txt_preview_live_badge were both absent, id would still hold R.id.btn_go_live when the block
    // is left.
    missingId: {
      id = R.id.btn_go_live;
      MaterialButton btnGoLive = ViewBindings.findChildViewById(rootView, id);
      if (btnGoLive == null) {
        break missingId;
      }

      id = R.id.btn_home_select_video;
      MaterialButton btnHomeSelectVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeSelectVideo == null) {
        break missingId;
      }

      id = R.id.card_home_preview;
      MaterialCardView cardHomePreview = ViewBindings.findChildViewById(rootView, id);
      if (cardHomePreview == null) {
        break missingId;
      }

      id = R.id.home_preview_chroma_gl;
      ChromaKeyPreviewGLView homePreviewChromaGl = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewChromaGl == null) {
        break missingId;
      }

      id = R.id.home_preview_opengl;
      OpenGlView homePreviewOpengl = ViewBindings.findChildViewById(rootView, id);
      if (homePreviewOpengl == null) {
        break missingId;
      }

      id = R.id.slider_home_chroma;
      SeekBar sliderHomeChroma = ViewBindings.findChildViewById(rootView, id);
      if (sliderHomeChroma == null) {
        break missingId;
      }

      id = R.id.switch_home_chroma;
      MaterialSwitch switchHomeChroma = ViewBindings.findChildViewById(rootView, id);
      if (switchHomeChroma == null) {
        break missingId;
      }

      id = R.id.text_channel_name;
      TextView textChannelName = ViewBindings.findChildViewById(rootView, id);
      if (textChannelName == null) {
        break missingId;
      }

      id = R.id.txt_home_chroma_label;
      TextView txtHomeChromaLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtHomeChromaLabel == null) {
        break missingId;
      }

      id = R.id.txt_home_video_name;
      TextView txtHomeVideoName = ViewBindings.findChildViewById(rootView, id);
      if (txtHomeVideoName == null) {
        break missingId;
      }

      id = R.id.txt_preview_live_badge;
      TextView txtPreviewLiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (txtPreviewLiveBadge == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the view
      // passed in is not a ScrollView.
      return new FragmentHomeBinding((ScrollView) rootView, btnGoLive, btnHomeSelectVideo,
          cardHomePreview, homePreviewChromaGl, homePreviewOpengl, sliderHomeChroma,
          switchHomeChroma, textChannelName, txtHomeChromaLabel, txtHomeVideoName,
          txtPreviewLiveBadge);
    }
    // getResourceName gives the full "package:id/name" form, for example
    // "com.evromex.app:id/btn_go_live", so the message names the exact view absent from the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind's @NonNull result true on every path out of
    // the method.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
