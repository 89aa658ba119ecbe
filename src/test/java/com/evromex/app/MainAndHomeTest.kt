/*
 * Launches the app as an activated, signed-in user and exercises the Home tab. The permission
 * request made at start is answered with denials to check the two warnings. The test then waits
 * for the channel name from the YouTube server. Home's go-live button, chroma switch and slider,
 * and video picker are checked against the started activity and the "overlay" preferences. The
 * bottom navigation is checked to swap the fragment shown in the container.
 */
package com.evromex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.evromex.app.ui.HomeFragment
import com.evromex.app.ui.OverlaysFragment
import com.evromex.app.ui.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainAndHomeTest : AppTest() {

    @Test
    fun startLandsOnHomeWhoseControlsDriveTheStreamSettings() {
        activate()
        signIn()
        val main = launch() as MainActivity
        val permissions = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in permissions.requestedPermissions)
        // Every requested permission is denied, which brings up both the microphone toast and the
        // notification toast.
        main.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
            IntArray(permissions.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(ShadowToast.showedToast(main.getString(R.string.mic_permission_needed)))
        assertTrue(ShadowToast.showedToast(main.getString(R.string.notification_permission_needed)))

        fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(shown() is HomeFragment)
        // The name arrives from a request whose result is posted back, so the main looper runs
        // until it shows.
        waitFor("the channel name") { main.findViewById<TextView>(R.id.text_channel_name).text == "Evro Channel" }

        main.findViewById<Button>(R.id.btn_go_live).performClick()
        assertEquals(StreamSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val overlay = app.getSharedPreferences("overlay", Context.MODE_PRIVATE)
        main.findViewById<MaterialSwitch>(R.id.switch_home_chroma).isChecked = false
        assertFalse(overlay.getBoolean("chroma_key", true))
        main.findViewById<SeekBar>(R.id.slider_home_chroma).progress = 80
        assertEquals(80, overlay.getInt("chroma_sensitivity", 0))
        assertEquals("Chroma sensitivity: 80%", main.findViewById<TextView>(R.id.txt_home_chroma_label).text.toString())

        val picked = File(app.cacheDir, "green.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        main.findViewById<Button>(R.id.btn_home_select_video).performClick()
        // The picker result is delivered to the intent the button started. The chosen file, named
        // green.mp4 and three bytes long, is copied into the app's files as overlay_video.mp4.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        waitFor("the video name") { main.findViewById<TextView>(R.id.txt_home_video_name).text == "Selected: overlay_video.mp4" }
        assertEquals(Uri.fromFile(File(app.filesDir, "overlay_video.mp4")).toString(), overlay.getString("video_overlay_uri", null))
        // The copy's length of three bytes matches the picked file, so the content was copied and
        // not only the name stored.
        assertEquals(3L, File(app.filesDir, "overlay_video.mp4").length())

        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_overlays
        // Each tab change is a fragment transaction, so the main looper runs once before the
        // container is read.
        settle(1)
        assertTrue(shown() is OverlaysFragment)
        nav.selectedItemId = R.id.nav_settings
        settle(1)
        assertTrue(shown() is SettingsFragment)
        nav.selectedItemId = R.id.nav_home
        settle(1)
        assertTrue(shown() is HomeFragment)
    }
}
