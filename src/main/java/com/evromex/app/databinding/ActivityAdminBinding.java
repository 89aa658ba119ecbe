/*
 * Binds the activity_admin layout's views to typed, final fields so callers need no id lookups of
 * their own. Both inflate overloads inflate the layout and pass its root to bind. bind looks up
 * fifteen views by id in a fixed order beneath that root. It builds the object through the private
 * constructor only when every lookup succeeds, and otherwise throws with the first missing id.
 * getRoot returns the top ScrollView, which the caller places on screen.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityAdminBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts the given root to ScrollView, so a root of any other type
   * fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field holds the view whose R.id entry has the same name, and is never null on a
   * built instance because bind rejects any missing view first.
   */
  @NonNull
  public final TextInputEditText activationInput;

  @NonNull
  public final TextInputLayout activationInputLayout;

  @NonNull
  public final TextView activationStatus;

  @NonNull
  public final TextInputEditText adminPassInput;

  @NonNull
  public final TextInputEditText adminUserInput;

  @NonNull
  public final MaterialButton btnActivate;

  @NonNull
  public final MaterialButton btnAdminLogin;

  @NonNull
  public final MaterialButton btnGenerateKey;

  @NonNull
  public final MaterialButton btnSaveServer;

  @NonNull
  public final TextInputEditText daysInput;

  @NonNull
  public final TextView deviceIdView;

  @NonNull
  public final TextView generateKeyStatus;

  @NonNull
  public final TextView generatedKeyView;

  @NonNull
  public final TextInputEditText serverUrlInput;

  @NonNull
  public final TextInputEditText targetDeviceInput;

  /**
   * Private, so bind is the only way to build one, and it passes only references it has already
   * checked for null; the constructor just stores them.
   */
  private ActivityAdminBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText activationInput, @NonNull TextInputLayout activationInputLayout,
      @NonNull TextView activationStatus, @NonNull TextInputEditText adminPassInput,
      @NonNull TextInputEditText adminUserInput, @NonNull MaterialButton btnActivate,
      @NonNull MaterialButton btnAdminLogin, @NonNull MaterialButton btnGenerateKey,
      @NonNull MaterialButton btnSaveServer, @NonNull TextInputEditText daysInput,
      @NonNull TextView deviceIdView, @NonNull TextView generateKeyStatus,
      @NonNull TextView generatedKeyView, @NonNull TextInputEditText serverUrlInput,
      @NonNull TextInputEditText targetDeviceInput) {
    this.rootView = rootView;
    this.activationInput = activationInput;
    this.activationInputLayout = activationInputLayout;
    this.activationStatus = activationStatus;
    this.adminPassInput = adminPassInput;
    this.adminUserInput = adminUserInput;
    this.btnActivate = btnActivate;
    this.btnAdminLogin = btnAdminLogin;
    this.btnGenerateKey = btnGenerateKey;
    this.btnSaveServer = btnSaveServer;
    this.daysInput = daysInput;
    this.deviceIdView = deviceIdView;
    this.generateKeyStatus = generateKeyStatus;
    this.generatedKeyView = generatedKeyView;
    this.serverUrlInput = serverUrlInput;
    this.targetDeviceInput = targetDeviceInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * unattached until the caller adds it.
   */
  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToParent false and adds the root afterwards, because attaching
   * inside inflate would return the parent rather than the layout root that bind needs; parent
   * still supplies layout params. Passing true with a null parent throws NullPointerException at
   * addView.
   */
  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks views in field order and returns a binding only if all fifteen are present.
   */
  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.activationInput;
      // A null means no view under rootView carries this id; a view that has the id but another
      // class fails with ClassCastException on this assignment instead.
      TextInputEditText activationInput = ViewBindings.findChildViewById(rootView, id);
      if (activationInput == null) {
        break missingId;
      }

      id = R.id.activationInputLayout;
      TextInputLayout activationInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (activationInputLayout == null) {
        break missingId;
      }

      id = R.id.activationStatus;
      TextView activationStatus = ViewBindings.findChildViewById(rootView, id);
      if (activationStatus == null) {
        break missingId;
      }

      id = R.id.adminPassInput;
      TextInputEditText adminPassInput = ViewBindings.findChildViewById(rootView, id);
      if (adminPassInput == null) {
        break missingId;
      }

      id = R.id.adminUserInput;
      TextInputEditText adminUserInput = ViewBindings.findChildViewById(rootView, id);
      if (adminUserInput == null) {
        break missingId;
      }

      id = R.id.btnActivate;
      MaterialButton btnActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnActivate == null) {
        break missingId;
      }

      id = R.id.btnAdminLogin;
      MaterialButton btnAdminLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminLogin == null) {
        break missingId;
      }

      id = R.id.btnGenerateKey;
      MaterialButton btnGenerateKey = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateKey == null) {
        break missingId;
      }

      id = R.id.btnSaveServer;
      MaterialButton btnSaveServer = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveServer == null) {
        break missingId;
      }

      id = R.id.daysInput;
      TextInputEditText daysInput = ViewBindings.findChildViewById(rootView, id);
      if (daysInput == null) {
        break missingId;
      }

      id = R.id.deviceIdView;
      TextView deviceIdView = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdView == null) {
        break missingId;
      }

      id = R.id.generateKeyStatus;
      TextView generateKeyStatus = ViewBindings.findChildViewById(rootView, id);
      if (generateKeyStatus == null) {
        break missingId;
      }

      id = R.id.generatedKeyView;
      TextView generatedKeyView = ViewBindings.findChildViewById(rootView, id);
      if (generatedKeyView == null) {
        break missingId;
      }

      id = R.id.serverUrlInput;
      TextInputEditText serverUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlInput == null) {
        break missingId;
      }

      id = R.id.targetDeviceInput;
      TextInputEditText targetDeviceInput = ViewBindings.findChildViewById(rootView, id);
      if (targetDeviceInput == null) {
        break missingId;
      }

      // Reached only when no break fired, so every local is non-null here.
      return new ActivityAdminBinding((ScrollView) rootView, activationInput, activationInputLayout,
          activationStatus, adminPassInput, adminUserInput, btnActivate, btnAdminLogin,
          btnGenerateKey, btnSaveServer, daysInput, deviceIdView, generateKeyStatus,
          generatedKeyView, serverUrlInput, targetDeviceInput);
    }
    // id still holds the lookup that failed, so the message names that view's resource in
    // package:type/entry form, e.g. "com.evromex.app:id/btnActivate".
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first gap, so when several views are missing only the earliest in the
    // order above is reported, and restoring it can expose the next one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
