package com.evromex.app.streaming

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * The audio mix service. Being enabled is all the MIX capture relies on: StreamSetupActivity
 * checks for it before going live with microphone and game audio. It asks for no events.
 */
class AudioAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
