/*
 * Binds the quick-settings panel layout, a MaterialCardView root with twenty required children,
 * into one object with a public field per child. The children are an ImageView, four
 * MaterialButtons, six SeekBars, three MaterialSwitches and six TextViews. Both inflate methods
 * create the card and pass it to bind. bind searches the children in a fixed order and builds the
 * binding only when every search succeeds; otherwise it throws with the first missing ID. The
 * binding sets no listeners, text, progress or checked state, so every widget is returned exactly
 * as the layout inflated it.
 */
package com.evromex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evromex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * View-binding do painel de Configurações Rápidas (overlay).
 * Layout: {@code layout/view_quick_settings_overlay.xml}
 */
public final class ViewQuickSettingsOverlayBinding implements ViewBinding {
    /**
     * Private and reached through getRoot, which narrows ViewBinding's View to MaterialCardView.
     */
    private final MaterialCardView rootView;
    /**
     * The only one of the five button-like fields typed as ImageView; the other four are
     * MaterialButton.
     */
    public final ImageView btnClosePanel;
    public final MaterialButton btnOpenFullApp;
    public final MaterialButton btnQuickMic;
    public final MaterialButton btnQuickPause;
    public final MaterialButton btnQuickStop;
    /**
     * First of six SeekBar fields. bind sets no range or progress on any of them, so callers see
     * whatever the layout declares.
     */
    public final SeekBar sliderBubbleAlpha;
    public final SeekBar sliderBubbleSize;
    public final SeekBar sliderChatAlpha;
    public final SeekBar sliderChroma;
    public final SeekBar sliderOverlayHeight;
    public final SeekBar sliderVolume;
    /**
     * First of three MaterialSwitch fields, whose checked state is likewise left as inflated.
     */
    public final MaterialSwitch switchQuickChat;
    public final MaterialSwitch switchQuickEcho;
    public final MaterialSwitch switchQuickNoise;
    /**
     * First of six TextView fields; bind assigns no text to them.
     */
    public final TextView txtBubbleAlphaLabel;
    public final TextView txtBubbleSizeLabel;
    public final TextView txtChatAlphaLabel;
    public final TextView txtChromaLabel;
    public final TextView txtOverlayHeightLabel;
    public final TextView txtVolumeLabel;

    /**
     * Private, so instances come only from bind. Many parameters share a type, so swapping two
     * arguments in bind's call would still compile but would cross-wire the fields. The call must
     * match this order position by position.
     */
    private ViewQuickSettingsOverlayBinding(MaterialCardView rootView,
            ImageView btnClosePanel, MaterialButton btnOpenFullApp,
            MaterialButton btnQuickMic, MaterialButton btnQuickPause, MaterialButton btnQuickStop,
            SeekBar sliderBubbleAlpha, SeekBar sliderBubbleSize, SeekBar sliderChatAlpha,
            SeekBar sliderChroma, SeekBar sliderOverlayHeight, SeekBar sliderVolume,
            MaterialSwitch switchQuickChat, MaterialSwitch switchQuickEcho, MaterialSwitch switchQuickNoise,
            TextView txtBubbleAlphaLabel, TextView txtBubbleSizeLabel, TextView txtChatAlphaLabel,
            TextView txtChromaLabel, TextView txtOverlayHeightLabel, TextView txtVolumeLabel) {
        this.rootView = rootView;
        this.btnClosePanel = btnClosePanel;
        this.btnOpenFullApp = btnOpenFullApp;
        this.btnQuickMic = btnQuickMic;
        this.btnQuickPause = btnQuickPause;
        this.btnQuickStop = btnQuickStop;
        this.sliderBubbleAlpha = sliderBubbleAlpha;
        this.sliderBubbleSize = sliderBubbleSize;
        this.sliderChatAlpha = sliderChatAlpha;
        this.sliderChroma = sliderChroma;
        this.sliderOverlayHeight = sliderOverlayHeight;
        this.sliderVolume = sliderVolume;
        this.switchQuickChat = switchQuickChat;
        this.switchQuickEcho = switchQuickEcho;
        this.switchQuickNoise = switchQuickNoise;
        this.txtBubbleAlphaLabel = txtBubbleAlphaLabel;
        this.txtBubbleSizeLabel = txtBubbleSizeLabel;
        this.txtChatAlphaLabel = txtChatAlphaLabel;
        this.txtChromaLabel = txtChromaLabel;
        this.txtOverlayHeightLabel = txtOverlayHeightLabel;
        this.txtVolumeLabel = txtVolumeLabel;
    }

    /**
     * Returns the card passed to the constructor; no new lookup is made.
     */
    @Override public MaterialCardView getRoot() { return rootView; }

    @NonNull
    public static ViewQuickSettingsOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the card gets no parent-derived layout params and stays
        // detached until the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewQuickSettingsOverlayBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent,
                                                          boolean attachToParent) {
        // attach is false so that root is the card rather than the parent; the add happens on the
        // next line. A true attachToParent with a null parent cannot be added.
        View root = inflater.inflate(R.layout.view_quick_settings_overlay, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ViewQuickSettingsOverlayBinding bind(@NonNull View rootView) {
        // Twenty lookups follow, in the same order as the field declarations. Each step overwrites
        // id before searching, and a null result falls out of every nested if at once to the throw
        // at the end.
        int id = R.id.btn_close_panel;
        ImageView btnClosePanel = ViewBindings.findChildViewById(rootView, id);
        if (btnClosePanel != null) {
            id = R.id.btn_open_full_app;
            // The target type is inferred from the assignment, because
            // ViewBindings.findChildViewById is generic. A view of another class under this ID
            // throws ClassCastException here rather than returning null.
            MaterialButton btnOpenFullApp = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenFullApp != null) {
                id = R.id.btn_quick_mic;
                // If btn_quick_mic is absent, the close icon and open-app button have already been
                // found, id equals R.id.btn_quick_mic, and the remaining seventeen IDs are never
                // searched.
                MaterialButton btnQuickMic = ViewBindings.findChildViewById(rootView, id);
                if (btnQuickMic != null) {
                    id = R.id.btn_quick_pause;
                    MaterialButton btnQuickPause = ViewBindings.findChildViewById(rootView, id);
                    if (btnQuickPause != null) {
                        id = R.id.btn_quick_stop;
                        MaterialButton btnQuickStop = ViewBindings.findChildViewById(rootView, id);
                        if (btnQuickStop != null) {
                            id = R.id.slider_bubble_alpha;
                            // Slider lookups start here. Only the first gap is ever reported, so a
                            // layout missing both slider_chroma and slider_volume names
                            // slider_chroma alone.
                            SeekBar sliderBubbleAlpha = ViewBindings.findChildViewById(rootView, id);
                            if (sliderBubbleAlpha != null) {
                                id = R.id.slider_bubble_size;
                                SeekBar sliderBubbleSize = ViewBindings.findChildViewById(rootView, id);
                                if (sliderBubbleSize != null) {
                                    id = R.id.slider_chat_alpha;
                                    SeekBar sliderChatAlpha = ViewBindings.findChildViewById(rootView, id);
                                    if (sliderChatAlpha != null) {
                                        id = R.id.slider_chroma;
                                        SeekBar sliderChroma = ViewBindings.findChildViewById(rootView, id);
                                        if (sliderChroma != null) {
                                            id = R.id.slider_overlay_height;
                                            SeekBar sliderOverlayHeight = ViewBindings.findChildViewById(rootView, id);
                                            if (sliderOverlayHeight != null) {
                                                id = R.id.slider_volume;
                                                // The last slider; from this point only the switches
                                                // and labels remain to be checked.
                                                SeekBar sliderVolume = ViewBindings.findChildViewById(rootView, id);
                                                if (sliderVolume != null) {
                                                    id = R.id.switch_quick_chat;
                                                    // Switch lookups; a layout that declares one of
                                                    // these IDs on a plain Switch rather than a
                                                    // MaterialSwitch fails with ClassCastException, not
                                                    // with the missing-view message.
                                                    MaterialSwitch switchQuickChat = ViewBindings.findChildViewById(rootView, id);
                                                    if (switchQuickChat != null) {
                                                        id = R.id.switch_quick_echo;
                                                        MaterialSwitch switchQuickEcho = ViewBindings.findChildViewById(rootView, id);
                                                        if (switchQuickEcho != null) {
                                                            id = R.id.switch_quick_noise;
                                                            MaterialSwitch switchQuickNoise = ViewBindings.findChildViewById(rootView, id);
                                                            if (switchQuickNoise != null) {
                                                                id = R.id.txt_bubble_alpha_label;
                                                                // Label lookups begin, six in all, in the same order
                                                                // as the TextView fields.
                                                                TextView txtBubbleAlphaLabel = ViewBindings.findChildViewById(rootView, id);
                                                                if (txtBubbleAlphaLabel != null) {
                                                                    id = R.id.txt_bubble_size_label;
                                                                    TextView txtBubbleSizeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                    if (txtBubbleSizeLabel != null) {
                                                                        id = R.id.txt_chat_alpha_label;
                                                                        TextView txtChatAlphaLabel = ViewBindings.findChildViewById(rootView, id);
                                                                        if (txtChatAlphaLabel != null) {
                                                                            id = R.id.txt_chroma_label;
                                                                            TextView txtChromaLabel = ViewBindings.findChildViewById(rootView, id);
                                                                            if (txtChromaLabel != null) {
                                                                                id = R.id.txt_overlay_height_label;
                                                                                TextView txtOverlayHeightLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                if (txtOverlayHeightLabel != null) {
                                                                                    id = R.id.txt_volume_label;
                                                                                    // The twentieth and final lookup; its success is the
                                                                                    // only way to reach the constructor.
                                                                                    TextView txtVolumeLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (txtVolumeLabel != null) {
                                                                                        // Reached only when all twenty children exist. The
                                                                                        // root cast happens here last, so a root that is not
                                                                                        // a MaterialCardView throws ClassCastException only
                                                                                        // after every child was found.
                                                                                        return new ViewQuickSettingsOverlayBinding(
                                                                                                (MaterialCardView) rootView,
                                                                                                btnClosePanel, btnOpenFullApp,
                                                                                                btnQuickMic, btnQuickPause, btnQuickStop,
                                                                                                sliderBubbleAlpha, sliderBubbleSize, sliderChatAlpha,
                                                                                                sliderChroma, sliderOverlayHeight, sliderVolume,
                                                                                                switchQuickChat, switchQuickEcho, switchQuickNoise,
                                                                                                txtBubbleAlphaLabel, txtBubbleSizeLabel, txtChatAlphaLabel,
                                                                                                txtChromaLabel, txtOverlayHeightLabel, txtVolumeLabel);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the full name, e.g. "com.evromex.app:id/slider_volume"
        // when the volume slider is the first view missing.
        String missingId = rootView.getResources().getResourceName(id);
        // No binding is created on this path, so a caller never holds a partly resolved set of
        // fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
