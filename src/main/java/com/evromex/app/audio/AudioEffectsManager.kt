package com.evromex.app.audio

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log

/**
 * Centralized wrapper around android.media.audiofx.* effects.
 * Applies noise suppression, echo cancellation, and gain control to an audio session.
 */
object AudioEffectsManager {
    private const val TAG = "AudioEffectsManager"

    /**
     * Shared by every caller: one instance per effect type, so a new applyEffects call replaces
     * effects bound to any earlier session.
     */
    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var gainControl: AutomaticGainControl? = null

    /**
     * Check if the device supports Noise Suppression.
     */
    fun isNoiseSuppressionSupported(): Boolean {
        // Any Throwable from the availability check, errors included, is reported as unsupported
        // instead of propagating.
        return try {
            NoiseSuppressor.isAvailable()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Check if the device supports Echo Cancellation.
     */
    fun isEchoCancellationSupported(): Boolean {
        return try {
            AcousticEchoCanceler.isAvailable()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Attaches the requested audio effects to an audio session ID.
     * Tears down any previously instantiated effects to prevent resource leaks.
     */
    fun applyEffects(
        audioSessionId: Int,
        enableNoise: Boolean,
        enableEcho: Boolean
    ) {
        // Non-positive session IDs return early, leaving any previously attached effects in place.
        if (audioSessionId <= 0) return

        // Release existing effects before rebinding
        releaseEffects()

        // Apply NoiseSuppressor
        if (enableNoise && isNoiseSuppressionSupported()) {
            runCatching {
                // create may return null; the field then stays null and nothing is logged.
                noiseSuppressor = NoiseSuppressor.create(audioSessionId)?.apply {
                    enabled = true
                    Log.i(TAG, "Hardware NoiseSuppressor enabled for session $audioSessionId")
                }
            }.onFailure { e ->
                Log.w(TAG, "Failed to create NoiseSuppressor", e)
            }
        }

        // Apply AcousticEchoCanceler
        if (enableEcho && isEchoCancellationSupported()) {
            runCatching {
                echoCanceler = AcousticEchoCanceler.create(audioSessionId)?.apply {
                    enabled = true
                    Log.i(TAG, "Hardware AcousticEchoCanceler enabled for session $audioSessionId")
                }
            }.onFailure { e ->
                Log.w(TAG, "Failed to create AcousticEchoCanceler", e)
            }
        }

        // Apply AutomaticGainControl
        if (runCatching { AutomaticGainControl.isAvailable() }.getOrDefault(false)) {
            runCatching {
                gainControl = AutomaticGainControl.create(audioSessionId)?.apply {
                    enabled = true
                }
            }
        }
    }

    /**
     * Disables and releases all instantiated audio effects.
     */
    fun releaseEffects() {
        // Disabling throws once an effect's session has ended; each effect is released anyway.
        runCatching {
            noiseSuppressor?.apply {
                runCatching { enabled = false }
                release()
            }
            noiseSuppressor = null

            echoCanceler?.apply {
                runCatching { enabled = false }
                release()
            }
            echoCanceler = null

            gainControl?.apply {
                runCatching { enabled = false }
                release()
            }
            gainControl = null
        }
    }
}
