/*
 * Drives two features end to end inside Robolectric: the Overlays tab's switch that starts the
 * webcam overlay service, and the stream setup screen's check for the mix audio source. Each test
 * seeds preferences and builds the activity, then plays the system's part itself. It delivers the
 * intents the app started to the service, or writes the secure setting that lists enabled
 * accessibility services. The assertions read the overlay windows, toasts, dialogs and started
 * activities that the app leaves behind.
 */
package com.evromex.app

import android.Manifest
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.evromex.app.data.AudioSourceMode
import com.evromex.app.data.Prefs
import com.evromex.app.overlay.CameraOverlayService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CameraAndAudioMixTest : AppTest() {

    @Test
    fun overlaysSwitchShowsTheWebcamWindowUntilItIsClosed() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val overlay = app.getSharedPreferences("overlay", Context.MODE_PRIVATE)
        // The service reads this video and the chroma flag from the "overlay" preferences when it
        // starts, so they are written before the switch is turned on.
        overlay.edit().putString("video_overlay_uri", "file:///data/overlay_video.mp4").putBoolean("chroma_key", true).commit()
        activate()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_overlays
        settle(2)
        val switch = main.findViewById<MaterialSwitch>(R.id.switch_overlay)
        switch.isChecked = true
        assertTrue(CameraOverlayService.isEnabled(app))
        // Robolectric only records started services. The test takes the intent the switch sent and
        // runs create and the first start command itself, with start id 1.
        val serviceController = Robolectric.buildService(CameraOverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val window = windows().single()
        val video = window.findViewById<VideoView>(R.id.video_overlay_preview)
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals("file:///data/overlay_video.mp4", shadowOf(video).videoURIString)
        settle(5)
        assertEquals("Video overlay enabled", toast())

        // Overlays restarts the running service when the chroma switch changes.
        main.findViewById<MaterialSwitch>(R.id.switch_chroma_key).isChecked = false
        // Flipping the chroma switch made the tab start the service again. Delivering that intent
        // as start id 2 lets the service rebuild the window's contents: with chroma off the video
        // is hidden, and there is still one window.
        serviceController.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(View.GONE, video.visibility)
        assertEquals(1, windows().size)

        window.findViewById<View>(R.id.close_overlay).performClick()
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf)
        // The close button only makes the service ask to stop itself. The window goes away when
        // the service is destroyed, which the test does here.
        serviceController.destroy()
        assertTrue(windows().isEmpty())
        // Pausing and resuming lets the tab read the service state again, so the switch shows off.
        controller.pause().resume()
        assertFalse(switch.isChecked)
    }

    @Test
    fun goLiveWithMixAudioAsksForTheAudioMixServiceUntilItIsEnabled() {
        activate()
        Prefs.get(app).audioSource = AudioSourceMode.MIX.name
        val setup = Robolectric.buildActivity(StreamSetupActivity::class.java).setup().get()
        setup.findViewById<TabLayout>(R.id.tab_stream_mode).getTabAt(1)!!.select()
        setup.findViewById<EditText>(R.id.edit_stream_key).setText("my-key")
        val goLive = setup.findViewById<Button>(R.id.btn_key_go_live)

        goLive.performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        // While the prompt shows, no activity for result has been started, so going live is held
        // back.
        assertNull(shadowOf(setup).nextStartedActivityForResult)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(1)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setup).nextStartedActivity.action)

        // The user enables the service in the system settings.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.evromex.app/com.evromex.app.streaming.AudioAccessibilityService")
        // Once the secure setting lists the service, the button is enabled. A second click starts
        // the activity for result and shows no new prompt.
        assertTrue(goLive.isEnabled)
        goLive.performClick()
        assertNotNull(shadowOf(setup).nextStartedActivityForResult)
        assertEquals(prompt, ShadowDialog.getLatestDialog())
    }
}
