/*
 * Walks the floating bubble that StreamService shows during a live stream through its controls.
 * The service is started with an RTMP address from a local listener and a broadcast whose chat
 * holds one message. From then on the test works only through the overlay windows, looking up
 * views by id across all of them, and through synthetic touches. It checks that the quick buttons
 * change the service, that sliders and switches write the "overlay" preferences, that the trash
 * zone removes the bubble, that the Overlays tab restores it, and that stop ends the service.
 */
package com.evromex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.evromex.app.streaming.StreamService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import com.pedro.encoder.input.sources.audio.MicrophoneSource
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
import org.robolectric.shadows.ShadowSettings
import standins.ScreenCaptureStandIn

@RunWith(RobolectricTestRunner::class)
class FloatingControlTest : AppTest() {

    /**
     * Searches every overlay window, since the bubble, the panel, the chat card and the trash icon
     * may sit in separate windows. Returns null when no window holds the id.
     */
    private fun find(id: Int): View? = windows().firstNotNullOfOrNull { it.findViewById<View>(id) }

    /**
     * Sends one event with down time and event time zero and no meta state. A down and an up at
     * the same point act as a tap, and a move between them makes a drag.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    @Test
    fun bubblePanelChatTrashAndUnhide() {
        ShadowSettings.setCanDrawOverlays(true)
        activate()
        signIn()
        val broadcast = youtube.addBroadcast("Tonight", "ready")
        youtube.addChatMessage(broadcast.liveChatId, "Ann", "hello from chat")
        StreamKeyLiveTest.Listener().use { rtmp ->
            val service = Robolectric.buildService(StreamService::class.java,
                Intent(app, StreamService::class.java).setAction(StreamService.ACTION_START)
                    .putExtra(StreamService.EXTRA_RTMP_URL, rtmp.url + "/key")
                    .putExtra(StreamService.EXTRA_BROADCAST_ID, broadcast.id)).create().startCommand(0, 1).get()
            // The capture consent is handed over as an OK result. The live dot shows up only after
            // work is posted back, so the main looper runs until it is visible.
            service.prepareStream(Activity.RESULT_OK, ScreenCaptureStandIn.consent())
            waitFor("the live dot") { find(R.id.live_dot)?.visibility == View.VISIBLE }

            val bubble = find(R.id.card_bubble)!!
            touch(bubble, MotionEvent.ACTION_DOWN, 20f, 100f)
            touch(bubble, MotionEvent.ACTION_UP, 20f, 100f)
            val pause = find(R.id.btn_quick_pause) as Button
            pause.performClick()
            assertTrue(service.isPaused)
            assertEquals("Resume stream", pause.text.toString())
            val mic = find(R.id.btn_quick_mic) as Button
            mic.performClick()
            assertTrue(service.isMicMuted)
            // Muting is checked both on the service flag and on the microphone source of the
            // running stream.
            assertTrue((service.genericStream!!.audioSource as MicrophoneSource).isMuted())
            assertEquals("Unmute mic", mic.text.toString())

            val overlay = app.getSharedPreferences("overlay", Context.MODE_PRIVATE)
            (find(R.id.slider_chroma) as SeekBar).progress = 70
            assertEquals(70, overlay.getInt("chroma_sensitivity", 0))
            (find(R.id.switch_quick_noise) as MaterialSwitch).isChecked = false
            assertFalse(overlay.getBoolean("noise_cancellation", true))

            (find(R.id.switch_quick_chat) as MaterialSwitch).isChecked = true
            // Turning chat on starts fetching messages. The adapter holds the one seeded message
            // once that work posts back.
            waitFor("the chat message") { (find(R.id.recycler_live_chat) as RecyclerView?)?.adapter?.itemCount == 1 }
            (find(R.id.slider_chat_alpha) as SeekBar).progress = 50
            (find(R.id.slider_overlay_height) as SeekBar).progress = 150
            settle(1)
            assertEquals(50, overlay.getInt("chat_alpha", 0))
            assertEquals(150, overlay.getInt("overlay_height_scale", 0))
            // A chat alpha of 50 out of 100 becomes a view alpha of 0.5.
            assertEquals(0.5f, find(R.id.card_chat_overlay)!!.alpha)

            // Dragged onto the trash zone at the bottom centre, the bubble goes away.
            val metrics = app.resources.displayMetrics
            touch(bubble, MotionEvent.ACTION_DOWN, 20f, 100f)
            // The move shows the trash icon. The release at the bottom centre, half the screen
            // width across and ten pixels above the bottom edge, drops the bubble on the trash,
            // which removes both the bubble and the icon.
            touch(bubble, MotionEvent.ACTION_MOVE, 60f, 200f)
            assertNotNull(find(R.id.img_trash_icon))
            touch(bubble, MotionEvent.ACTION_UP, metrics.widthPixels / 2f, metrics.heightPixels - 10f)
            assertNull(find(R.id.card_bubble))
            assertNull(find(R.id.img_trash_icon))

            // Overlays' "unhide bubble" brings it back.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_overlays
            settle(2)
            main.findViewById<Button>(R.id.btn_unhide_bubble).performClick()
            settle(1)
            assertEquals("Floating Bubble Overlay restored!", toast())
            // The restored bubble is a new view, so it is looked up again before the tap that
            // opens its panel.
            val restored = find(R.id.card_bubble)!!
            touch(restored, MotionEvent.ACTION_DOWN, 20f, 100f)
            touch(restored, MotionEvent.ACTION_UP, 20f, 100f)
            (find(R.id.btn_quick_stop) as Button).performClick()
            // The main looper runs until the service has asked to stop itself; only then are the
            // overlay windows checked to be gone.
            waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
            assertTrue(windows().isEmpty())
        }
    }
}
