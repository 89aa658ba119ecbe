// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
package com.pedro.encoder.input.sources.audio

import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection

/** Where a stream's audio comes from; the stand-in records the choice and captures nothing. */
abstract class AudioSource

/** The microphone, through the given MediaRecorder.AudioSource type; muted, it sends silence. */
class MicrophoneSource(val audioSource: Int) : AudioSource() {
    private var muted = false

    fun mute() { muted = true }

    fun unMute() { muted = false }

    fun isMuted(): Boolean = muted
}

/** Other apps' audio, captured through the screen projection. */
class InternalAudioSource(val mediaProjection: MediaProjection) : AudioSource()

/** The microphone and other apps' audio together. */
class MixAudioSource(
    val mediaProjection: MediaProjection,
    val captureConfig: AudioPlaybackCaptureConfiguration?,
    val microphoneSource: Int,
) : AudioSource()
