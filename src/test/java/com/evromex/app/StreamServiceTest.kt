/*
 * Checks the stream that StreamService.prepareStream builds from saved settings. It covers the
 * capture size from resolution and orientation, the audio source, the video filter, and what a
 * second consent does to the first capture. prepare() builds a new service on each call and
 * prepares it with ScreenCaptureStandIn consent, so the settings written just before a call are
 * the ones that call reads.
 */
package com.evromex.app

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.view.Display
import android.view.Surface
import com.evromex.app.data.AudioSourceMode
import com.evromex.app.data.Prefs
import com.evromex.app.overlay.VideoOverlayFilterRender
import com.evromex.app.streaming.StreamService
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.encoder.input.sources.audio.InternalAudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.audio.MixAudioSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.ScreenCaptureStandIn

/** The choices StreamService.prepareStream makes from the saved settings. */
@RunWith(RobolectricTestRunner::class)
class StreamServiceTest : AppTest() {

    /**
     * The overlay preferences file holds the orientation, overlay video and chroma-key settings
     * that prepareStream reads.
     */
    private val overlay get() = app.getSharedPreferences("overlay", Context.MODE_PRIVATE)

    private fun prepare(): StreamService {
        val service = Robolectric.buildService(StreamService::class.java).create().get()
        assertTrue(service.prepareStream(Activity.RESULT_OK, ScreenCaptureStandIn.consent()))
        return service
    }

    /**
     * The first two video settings are the capture width and height.
     */
    private fun captureSize() = prepare().genericStream!!.videoSettings!!.take(2)

    @Test
    fun captureSizeFollowsTheOrientationSetting() {
        Prefs.get(app).resolutionIndex = 6 // 1280x720
        // Orientation 1 keeps 1280x720 and orientation 2 swaps it to 720x1280. Orientation 0
        // follows the display: portrait at natural rotation, and landscape once the default
        // display turns to ROTATION_90.
        overlay.edit().putInt("stream_orientation", 1).commit()
        assertEquals(listOf(1280, 720), captureSize())
        overlay.edit().putInt("stream_orientation", 2).commit()
        assertEquals(listOf(720, 1280), captureSize())
        overlay.edit().putInt("stream_orientation", 0).commit()
        assertEquals(listOf(720, 1280), captureSize())
        shadowOf(app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90)
        assertEquals(listOf(1280, 720), captureSize())
    }

    @Test
    fun audioSourceFollowsTheSettingAndFallsBackToTheMicrophone() {
        val prefs = Prefs.get(app)
        // INTERNAL and MIX each pick their own source, with MIX recording the microphone as
        // VOICE_RECOGNITION. An unknown name falls back to a plain microphone, which with
        // micSourceType 3 uses MediaRecorder.AudioSource.MIC.
        prefs.audioSource = AudioSourceMode.INTERNAL.name
        assertTrue(prepare().genericStream!!.audioSource is InternalAudioSource)
        prefs.audioSource = AudioSourceMode.MIX.name
        val mix = prepare().genericStream!!.audioSource as MixAudioSource
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, mix.microphoneSource)
        prefs.audioSource = "NO_SUCH_MODE"
        prefs.micSourceType = 3
        assertEquals(MediaRecorder.AudioSource.MIC, (prepare().genericStream!!.audioSource as MicrophoneSource).audioSource)
    }

    @Test
    fun aNewConsentEndsTheEarlierCaptureWithoutEndingTheNewSession() {
        val service = Robolectric.buildService(StreamService::class.java).create().get()
        val statuses = mutableListOf<StreamService.StreamStatus>()
        val first = ScreenCaptureStandIn.Capture()
        // A second consent stops the first capture and still returns true. A listener attached
        // afterwards sees only PREPARING, and the service keeps running.
        assertTrue(service.prepareStream(Activity.RESULT_OK, first.intent()))
        assertTrue(service.prepareStream(Activity.RESULT_OK, ScreenCaptureStandIn.Capture().intent()))
        assertTrue(first.stopped)
        settle(1)
        service.setListener { statuses += it }
        settle(10)
        assertEquals(listOf(StreamService.StreamStatus.PREPARING), statuses)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theOverlayFilterNeedsChromaKeyAndASavedVideo() {
        // The overlay filter needs both chroma_key set to true and a saved video uri; dropping
        // either one leaves NoFilterRender.
        overlay.edit().putString("video_overlay_uri", "file:///data/overlay.mp4").putBoolean("chroma_key", true).commit()
        assertTrue(prepare().genericStream!!.glInterface.filter is VideoOverlayFilterRender)
        overlay.edit().putBoolean("chroma_key", false).commit()
        assertTrue(prepare().genericStream!!.glInterface.filter is NoFilterRender)
        overlay.edit().putBoolean("chroma_key", true).remove("video_overlay_uri").commit()
        assertTrue(prepare().genericStream!!.glInterface.filter is NoFilterRender)
    }
}
