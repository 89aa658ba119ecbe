/*
 * Connects the fragment_settings layout, a ScrollView root, to twenty-two public final fields:
 * buttons, text inputs, images, spinners, switches, labels, a card and a linear layout. inflate
 * turns R.layout.fragment_settings into a view tree and passes the root to bind. bind resolves
 * every required id in alphabetical order and, only if all are present, builds the binding through
 * the private constructor. If any is missing, bind throws with the first absent view's resource
 * name, so a caller never gets a partly filled binding. An instance keeps no state of its own; it
 * only holds references into the inflated hierarchy.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Private and typed as ScrollView; getRoot returns it unchanged, and bind's cast guarantees the
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each field below is assigned once in the constructor and is non-null for any binding bind
   * returns. The fields follow the same alphabetical order as the constructor parameters and the
   * lookups in bind.
   */
  @NonNull
  public final MaterialButton btnClearThumbnail;

  @NonNull
  public final MaterialButton btnPasteStreamKey;

  @NonNull
  public final MaterialButton btnSaveStreamKey;

  @NonNull
  public final MaterialButton btnSaveYoutubeDetails;

  @NonNull
  public final MaterialButton btnSelectThumbnail;

  @NonNull
  public final MaterialButton btnYoutubeSignin;

  @NonNull
  public final MaterialCardView cardYoutubeAccount;

  /**
   * The three text-input fields give access to what the user typed through their own getText; the
   * binding stores no copy of any entered value.
   */
  @NonNull
  public final TextInputEditText editStreamKey;

  @NonNull
  public final TextInputEditText editYoutubeDesc;

  @NonNull
  public final TextInputEditText editYoutubeTitle;

  @NonNull
  public final ImageView imgYoutubeAccountAvatar;

  @NonNull
  public final ImageView imgYoutubeThumbnail;

  @NonNull
  public final LinearLayout layoutYoutubeChannelSelector;

  @NonNull
  public final Spinner spinnerAudio;

  @NonNull
  public final Spinner spinnerMicSourceType;

  @NonNull
  public final Spinner spinnerOrientation;

  @NonNull
  public final Spinner spinnerResolution;

  @NonNull
  public final Spinner spinnerYoutubeChannels;

  @NonNull
  public final MaterialSwitch switchSettingsEcho;

  @NonNull
  public final MaterialSwitch switchSettingsNoise;

  @NonNull
  public final TextView txtYoutubeAccountName;

  @NonNull
  public final TextView txtYoutubeAccountStatus;

  /**
   * Takes the root plus twenty-two views by position. Neighbouring parameters of the same type,
   * such as the five Spinners, would swap silently if reordered, so adding a view means updating
   * the fields, this list, the assignments and bind in matching positions.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnClearThumbnail, @NonNull MaterialButton btnPasteStreamKey,
      @NonNull MaterialButton btnSaveStreamKey, @NonNull MaterialButton btnSaveYoutubeDetails,
      @NonNull MaterialButton btnSelectThumbnail, @NonNull MaterialButton btnYoutubeSignin,
      @NonNull MaterialCardView cardYoutubeAccount, @NonNull TextInputEditText editStreamKey,
      @NonNull TextInputEditText editYoutubeDesc, @NonNull TextInputEditText editYoutubeTitle,
      @NonNull ImageView imgYoutubeAccountAvatar, @NonNull ImageView imgYoutubeThumbnail,
      @NonNull LinearLayout layoutYoutubeChannelSelector, @NonNull Spinner spinnerAudio,
      @NonNull Spinner spinnerMicSourceType, @NonNull Spinner spinnerOrientation,
      @NonNull Spinner spinnerResolution, @NonNull Spinner spinnerYoutubeChannels,
      @NonNull MaterialSwitch switchSettingsEcho, @NonNull MaterialSwitch switchSettingsNoise,
      @NonNull TextView txtYoutubeAccountName, @NonNull TextView txtYoutubeAccountStatus) {
    this.rootView = rootView;
    this.btnClearThumbnail = btnClearThumbnail;
    this.btnPasteStreamKey = btnPasteStreamKey;
    this.btnSaveStreamKey = btnSaveStreamKey;
    this.btnSaveYoutubeDetails = btnSaveYoutubeDetails;
    this.btnSelectThumbnail = btnSelectThumbnail;
    this.btnYoutubeSignin = btnYoutubeSignin;
    this.cardYoutubeAccount = cardYoutubeAccount;
    this.editStreamKey = editStreamKey;
    this.editYoutubeDesc = editYoutubeDesc;
    this.editYoutubeTitle = editYoutubeTitle;
    this.imgYoutubeAccountAvatar = imgYoutubeAccountAvatar;
    this.imgYoutubeThumbnail = imgYoutubeThumbnail;
    this.layoutYoutubeChannelSelector = layoutYoutubeChannelSelector;
    this.spinnerAudio = spinnerAudio;
    this.spinnerMicSourceType = spinnerMicSourceType;
    this.spinnerOrientation = spinnerOrientation;
    this.spinnerResolution = spinnerResolution;
    this.spinnerYoutubeChannels = spinnerYoutubeChannels;
    this.switchSettingsEcho = switchSettingsEcho;
    this.switchSettingsNoise = switchSettingsNoise;
    this.txtYoutubeAccountName = txtYoutubeAccountName;
    this.txtYoutubeAccountStatus = txtYoutubeAccountStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true; the addView below does the
    // attaching, so bind always sees the finished tree. Passing parent still lets LayoutParams be
    // built from it.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; leaves the block with the id of the first missing one.
    int id;
    // Lookups stop at the first failure. If edit_stream_key and spinner_audio were both missing,
    // id would hold R.id.edit_stream_key when the block is left, and spinner_audio would never be
    // searched.
    missingId: {
      id = R.id.btn_clear_thumbnail;
      MaterialButton btnClearThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (btnClearThumbnail == null) {
        break missingId;
      }

      id = R.id.btn_paste_stream_key;
      MaterialButton btnPasteStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (btnPasteStreamKey == null) {
        break missingId;
      }

      id = R.id.btn_save_stream_key;
      MaterialButton btnSaveStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveStreamKey == null) {
        break missingId;
      }

      id = R.id.btn_save_youtube_details;
      MaterialButton btnSaveYoutubeDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveYoutubeDetails == null) {
        break missingId;
      }

      id = R.id.btn_select_thumbnail;
      MaterialButton btnSelectThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectThumbnail == null) {
        break missingId;
      }

      id = R.id.btn_youtube_signin;
      MaterialButton btnYoutubeSignin = ViewBindings.findChildViewById(rootView, id);
      if (btnYoutubeSignin == null) {
        break missingId;
      }

      id = R.id.card_youtube_account;
      MaterialCardView cardYoutubeAccount = ViewBindings.findChildViewById(rootView, id);
      if (cardYoutubeAccount == null) {
        break missingId;
      }

      id = R.id.edit_stream_key;
      TextInputEditText editStreamKey = ViewBindings.findChildViewById(rootView, id);
      if (editStreamKey == null) {
        break missingId;
      }

      id = R.id.edit_youtube_desc;
      TextInputEditText editYoutubeDesc = ViewBindings.findChildViewById(rootView, id);
      if (editYoutubeDesc == null) {
        break missingId;
      }

      id = R.id.edit_youtube_title;
      TextInputEditText editYoutubeTitle = ViewBindings.findChildViewById(rootView, id);
      if (editYoutubeTitle == null) {
        break missingId;
      }

      id = R.id.img_youtube_account_avatar;
      ImageView imgYoutubeAccountAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgYoutubeAccountAvatar == null) {
        break missingId;
      }

      id = R.id.img_youtube_thumbnail;
      ImageView imgYoutubeThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imgYoutubeThumbnail == null) {
        break missingId;
      }

      id = R.id.layout_youtube_channel_selector;
      // The generic result is cast to the declared type at this assignment. A view with this id
      // but a different class throws ClassCastException here instead of taking the missing-id
      // path; the same holds for every lookup in bind.
      LinearLayout layoutYoutubeChannelSelector = ViewBindings.findChildViewById(rootView, id);
      if (layoutYoutubeChannelSelector == null) {
        break missingId;
      }

      id = R.id.spinner_audio;
      Spinner spinnerAudio = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAudio == null) {
        break missingId;
      }

      id = R.id.spinner_mic_source_type;
      Spinner spinnerMicSourceType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMicSourceType == null) {
        break missingId;
      }

      id = R.id.spinner_orientation;
      Spinner spinnerOrientation = ViewBindings.findChildViewById(rootView, id);
      if (spinnerOrientation == null) {
        break missingId;
      }

      id = R.id.spinner_resolution;
      Spinner spinnerResolution = ViewBindings.findChildViewById(rootView, id);
      if (spinnerResolution == null) {
        break missingId;
      }

      id = R.id.spinner_youtube_channels;
      Spinner spinnerYoutubeChannels = ViewBindings.findChildViewById(rootView, id);
      if (spinnerYoutubeChannels == null) {
        break missingId;
      }

      id = R.id.switch_settings_echo;
      MaterialSwitch switchSettingsEcho = ViewBindings.findChildViewById(rootView, id);
      if (switchSettingsEcho == null) {
        break missingId;
      }

      id = R.id.switch_settings_noise;
      MaterialSwitch switchSettingsNoise = ViewBindings.findChildViewById(rootView, id);
      if (switchSettingsNoise == null) {
        break missingId;
      }

      id = R.id.txt_youtube_account_name;
      TextView txtYoutubeAccountName = ViewBindings.findChildViewById(rootView, id);
      if (txtYoutubeAccountName == null) {
        break missingId;
      }

      id = R.id.txt_youtube_account_status;
      TextView txtYoutubeAccountStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtYoutubeAccountStatus == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups returned views. The cast to ScrollView throws
      // ClassCastException if the view handed to bind is of another type.
      return new FragmentSettingsBinding((ScrollView) rootView, btnClearThumbnail,
          btnPasteStreamKey, btnSaveStreamKey, btnSaveYoutubeDetails, btnSelectThumbnail,
          btnYoutubeSignin, cardYoutubeAccount, editStreamKey, editYoutubeDesc, editYoutubeTitle,
          imgYoutubeAccountAvatar, imgYoutubeThumbnail, layoutYoutubeChannelSelector, spinnerAudio,
          spinnerMicSourceType, spinnerOrientation, spinnerResolution, spinnerYoutubeChannels,
          switchSettingsEcho, switchSettingsNoise, txtYoutubeAccountName, txtYoutubeAccountStatus);
    }
    // The full resource name, such as "com.evromex.app:id/spinner_audio", goes into the
    // message, so a failed bind names the view to restore in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps bind's @NonNull result true on every path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
