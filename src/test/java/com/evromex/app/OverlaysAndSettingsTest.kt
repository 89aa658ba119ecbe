/*
 * Covers the Overlays and Settings tabs of MainActivity, and starting the app while a stream runs.
 * Each test activates the app and opens a tab through the bottom navigation. It then clicks
 * controls and checks what lands in preferences, in the app's files, in toasts and in started
 * activities. Pickers are driven by answering, with a file URI, the activity that the button
 * started. The settings test also builds a StreamService and prepares a stream, to show that the
 * saved choices reach the encoder settings and the audio source.
 */
package com.evromex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evromex.app.data.AudioSourceMode
import com.evromex.app.data.Prefs
import com.evromex.app.data.StreamPresets
import com.evromex.app.streaming.StreamService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import com.pedro.encoder.input.sources.audio.MixAudioSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import standins.ScreenCaptureStandIn

// Native graphics, so that the picked thumbnail decodes as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class OverlaysAndSettingsTest : AppTest() {

    /**
     * Fetched anew on each use, so reads see what the app has committed since.
     */
    private val overlay get() = app.getSharedPreferences("overlay", Context.MODE_PRIVATE)

    /**
     * Activation comes first so that launch lands on MainActivity, and the settle lets the tab's
     * fragment transaction complete.
     */
    private fun openTab(item: Int): MainActivity {
        activate()
        val main = launch() as MainActivity
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
        settle(2)
        return main
    }

    /**
     * Answers with OK and the given URI the activity for result that the button just started.
     */
    private fun pick(main: MainActivity, button: Int, uri: Uri) {
        main.findViewById<Button>(button).performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun overlaysTabControls() {
        val main = openTab(R.id.nav_overlays)
        val video = File(app.cacheDir, "in.mp4").apply { writeText("video") }

        // The same source file is imported twice, once as overlay_video.mp4 and once as
        // pause_video.mp4. Each is saved as a file URI under its own preference key.
        pick(main, R.id.btn_select_video, Uri.fromFile(video))
        waitFor("the overlay video name") { text(main, R.id.txt_selected_video_name) == "Selected: overlay_video.mp4" }
        assertEquals(Uri.fromFile(File(app.filesDir, "overlay_video.mp4")).toString(), overlay.getString("video_overlay_uri", null))
        pick(main, R.id.btn_select_pause_video, Uri.fromFile(video))
        waitFor("the pause video name") { text(main, R.id.txt_pause_video_name) == "Active Pause Video: pause_video.mp4" }
        assertEquals(Uri.fromFile(File(app.filesDir, "pause_video.mp4")).toString(), overlay.getString("pause_video_uri", null))
        // Picking a file that does not exist makes the import fail with an error toast.
        pick(main, R.id.btn_select_video, Uri.fromFile(File(app.cacheDir, "missing.mp4")))
        waitFor("the import error") { toast()?.startsWith("Error importing video:") == true }

        main.findViewById<MaterialSwitch>(R.id.switch_chroma_key).isChecked = false
        assertFalse(overlay.getBoolean("chroma_key", true))

        main.findViewById<Button>(R.id.btn_unhide_bubble).performClick()
        // Without overlay permission, the unhide button opens the system permission screen. Once
        // the permission is granted, the same button shows a toast.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        main.findViewById<Button>(R.id.btn_unhide_bubble).performClick()
        assertTrue(toast()!!.startsWith("Floating Bubble ready!"))
        main.findViewById<Button>(R.id.btn_open_overlay_settings).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun settingsTabControlsSaveWhatTheStreamReads() {
        val prefs = Prefs.get(app)
        // These values are saved before the tab opens, and the spinners show them: resolution 3,
        // orientation 2, INTERNAL audio at position 1 and mic source type 4.
        prefs.resolutionIndex = 3
        prefs.audioSource = AudioSourceMode.INTERNAL.name
        prefs.micSourceType = 4
        overlay.edit().putInt("stream_orientation", 2).commit()
        val main = openTab(R.id.nav_settings)
        fun spinner(id: Int) = main.findViewById<Spinner>(id)

        assertEquals(3, spinner(R.id.spinner_resolution).selectedItemPosition)
        // Spinner item 1 carries the StreamPresets label for 2560 by 1440 at 12,000,000.
        assertEquals(StreamPresets.label(1, 2560, 1440, 12_000_000, main), spinner(R.id.spinner_resolution).getItemAtPosition(1))
        assertEquals(2, spinner(R.id.spinner_orientation).selectedItemPosition)
        assertEquals(1, spinner(R.id.spinner_audio).selectedItemPosition)
        assertEquals(4, spinner(R.id.spinner_mic_source_type).selectedItemPosition)

        spinner(R.id.spinner_resolution).setSelection(6)
        spinner(R.id.spinner_orientation).setSelection(1)
        spinner(R.id.spinner_audio).setSelection(2)
        spinner(R.id.spinner_mic_source_type).setSelection(3)
        main.findViewById<MaterialSwitch>(R.id.switch_settings_noise).isChecked = false
        main.findViewById<MaterialSwitch>(R.id.switch_settings_echo).isChecked = false
        settle(2)
        assertFalse(overlay.getBoolean("noise_cancellation", true))
        assertFalse(overlay.getBoolean("echo_cancellation", true))
        // A fresh service reads the saved choices when it prepares the stream. After the
        // selections above, the video settings begin 1280, 720, 2,500,000 and 30. Audio position 2
        // gives a MixAudioSource, and mic source type 3 gives MediaRecorder.AudioSource.MIC.
        val stream = Robolectric.buildService(StreamService::class.java).create().get()
            .apply { prepareStream(Activity.RESULT_OK, ScreenCaptureStandIn.consent()) }.genericStream!!
        assertEquals(listOf(1280, 720, 2_500_000, 30), stream.videoSettings!!.take(4))
        assertEquals(android.media.MediaRecorder.AudioSource.MIC, (stream.audioSource as MixAudioSource).microphoneSource)

        val key = main.findViewById<EditText>(R.id.edit_stream_key)
        key.setText(" typed-key ")
        main.findViewById<Button>(R.id.btn_save_stream_key).performClick()
        // The typed key is saved trimmed, and an empty field clears the saved key to null.
        assertEquals("typed-key", prefs.manualStreamKey)
        key.setText("")
        main.findViewById<Button>(R.id.btn_save_stream_key).performClick()
        assertNull(prefs.manualStreamKey)
        // Pasting from an empty clipboard only shows a toast. With text on the clipboard, paste
        // fills the field and saves the key at once.
        main.findViewById<Button>(R.id.btn_paste_stream_key).performClick()
        assertEquals("Clipboard is empty", toast())
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("key", "pasted-key"))
        main.findViewById<Button>(R.id.btn_paste_stream_key).performClick()
        assertEquals("pasted-key", key.text.toString())
        assertEquals("pasted-key", prefs.manualStreamKey)

        // A PNG from the app's resources is picked as the thumbnail. It is stored as
        // youtube_thumbnail.jpg in the app's files, and its path stays in the "youtube_settings"
        // preferences until it is cleared.
        val image = File(app.cacheDir, "thumb.png").apply { writeBytes(File("src/main/res/drawable/ic_play.png").readBytes()) }
        pick(main, R.id.btn_select_thumbnail, Uri.fromFile(image))
        waitFor("the thumbnail") { toast() == "Thumbnail image loaded!" }
        val youtube = app.getSharedPreferences("youtube_settings", Context.MODE_PRIVATE)
        assertEquals(File(app.filesDir, "youtube_thumbnail.jpg").absolutePath, youtube.getString("thumbnail_path", null))
        main.findViewById<Button>(R.id.btn_clear_thumbnail).performClick()
        assertNull(youtube.getString("thumbnail_path", null))
    }

    @Test
    fun startWhileAStreamRunsGoesStraightToTheLiveScreen() {
        // With a stream already sending to a local listener, launching the app opens LiveActivity
        // and not the main screen.
        StreamKeyLiveTest.Listener().use { rtmp ->
            activate()
            val service = Robolectric.buildService(StreamService::class.java,
                Intent(app, StreamService::class.java).setAction(StreamService.ACTION_START)
                    .putExtra(StreamService.EXTRA_RTMP_URL, rtmp.url + "/key")).create().startCommand(0, 1).get()
            service.prepareStream(Activity.RESULT_OK, ScreenCaptureStandIn.consent())
            // The running state shows up only after work is posted back, so the main looper runs
            // until the service reports that it is running.
            waitFor("the stream to run") { StreamService.isRunning() }
            assertTrue(launch() is LiveActivity)
        }
    }
}
