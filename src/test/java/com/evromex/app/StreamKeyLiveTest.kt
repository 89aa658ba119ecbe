/*
 * Drives the stream-key path end to end: the setup screen, the capture consent answered with
 * ScreenCaptureStandIn data, StreamService and LiveActivity. The stream goes to a local TCP
 * listener that accepts connections as an RTMP server would. openSetup must come before
 * consentAndStart, because consentAndStart consumes the capture request, service start and
 * live-screen intent that the go-live click queued on the setup activity. The tests then press the
 * live screen's buttons or the notification action, and wait for the status text or the service
 * state.
 */
package com.evromex.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evromex.app.overlay.PauseVideoFilterRender
import com.evromex.app.overlay.VideoOverlayFilterRender
import com.evromex.app.streaming.StreamService
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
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
import standins.ScreenCaptureStandIn

/** Going live with a stream key: setup screen, capture consent, StreamService, LiveActivity. */
@RunWith(RobolectricTestRunner::class)
class StreamKeyLiveTest : AppTest() {

    /** An RTMP server's TCP side on 127.0.0.1 that keeps what connects. */
    class Listener : AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, and binding to loopback keeps the server off
         * other interfaces.
         */
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val clients = mutableListOf<Socket>()
        init {
            // A daemon thread cannot keep the test JVM alive. When close() makes accept throw,
            // runCatching swallows the exception and the loop ends on isClosed.
            thread(isDaemon = true) {
                // clients is locked because the test counts it from another thread.
                while (!server.isClosed) runCatching { server.accept() }.onSuccess { synchronized(clients) { clients += it } }
            }
        }
        val url get() = "rtmp://127.0.0.1:${server.localPort}/live2"
        override fun close() = server.close()
    }

    /**
     * Activates the licence and grants RECORD_AUDIO before the setup screen is created.
     */
    private fun openSetup(): StreamSetupActivity {
        activate()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(StreamSetupActivity::class.java).setup().get()
    }

    /** Answers the capture request as the system would, starts the service and opens the live screen. */
    private fun consentAndStart(setup: StreamSetupActivity): Pair<StreamService, LiveActivity> {
        val request = shadowOf(setup).nextStartedActivityForResult
        shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, ScreenCaptureStandIn.consent())
        // Builds the service from the intent the setup queued, then delivers its first start
        // command with flags 0 and start id 1.
        val service = Robolectric.buildService(StreamService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // Lets main-thread work due within 700 ms run before the live-screen intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val live = Robolectric.buildActivity(LiveActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        assertTrue(setup.isFinishing)
        return service to live
    }

    private fun status(live: LiveActivity) = live.findViewById<TextView>(R.id.text_status).text.toString()

    @Test
    fun goLiveWithAStreamKeyThenPauseRecordAndStop() {
        // A saved overlay video makes the stream run with VideoOverlayFilterRender, which is
        // checked once the status reads LIVE.
        app.getSharedPreferences("overlay", Context.MODE_PRIVATE).edit()
            .putString("video_overlay_uri", "file:///data/overlay_video.mp4").apply()
        Listener().use { rtmp ->
            val setup = openSetup()
            // Tab 1 is the stream-key mode: selecting it shows its card and hides the YouTube
            // card.
            setup.findViewById<TabLayout>(R.id.tab_stream_mode).getTabAt(1)!!.select()
            assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.card_key_mode).visibility)
            assertEquals(View.GONE, setup.findViewById<View>(R.id.card_youtube_mode).visibility)

            setup.findViewById<Button>(R.id.btn_key_go_live).performClick()
            // An empty key is refused with a toast, and no capture request is made.
            assertEquals("Please enter your Stream Key", toast())
            assertNull(shadowOf(setup).nextStartedActivityForResult)

            setup.findViewById<EditText>(R.id.edit_stream_url).setText(rtmp.url)
            setup.findViewById<EditText>(R.id.edit_stream_key).setText("my-key")
            setup.findViewById<Button>(R.id.btn_key_go_live).performClick()
            val (service, live) = consentAndStart(setup)

            waitFor("LIVE") { status(live) == live.getString(R.string.live) }
            // Exactly one TCP connection reached the listener.
            assertEquals(1, synchronized(rtmp.clients) { rtmp.clients.size })
            assertTrue(service.genericStream!!.glInterface.filter is VideoOverlayFilterRender)

            // The notification's Stop action is the service's ACTION_STOP.
            val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(StreamService.NOTIF_ID)
            // The single notification action's PendingIntent is unwrapped to the intent it would
            // send.
            val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
            assertEquals(StreamService.ACTION_STOP, stop.action)

            // Pausing swaps in a PauseVideoFilterRender in its paused state, and resuming puts the
            // overlay filter back.
            live.findViewById<Button>(R.id.btn_pause).performClick()
            waitFor("PAUSED") { status(live) == "PAUSED" }
            assertTrue((service.genericStream!!.glInterface.filter as PauseVideoFilterRender).isPaused)
            live.findViewById<Button>(R.id.btn_pause).performClick()
            waitFor("LIVE again") { status(live) == live.getString(R.string.live) }
            assertTrue(service.genericStream!!.glInterface.filter is VideoOverlayFilterRender)

            val record = live.findViewById<Button>(R.id.btn_record)
            record.performClick()
            waitFor("recording") { status(live) == live.getString(R.string.recording) }
            assertEquals(live.getString(R.string.stop_recording), record.text.toString())
            // The recording file goes to the app's Movies directory, or to filesDir when there is
            // no external directory, and is named with the AE_Stream_ prefix.
            val movies = app.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES) ?: app.filesDir
            assertEquals(1, movies.listFiles()!!.count { it.name.startsWith("AE_Stream_") })
            record.performClick()
            waitFor("recording stopped") { record.text.toString() == live.getString(R.string.start_recording) }
            assertFalse(service.genericStream!!.isRecording)

            // Stop asks for confirmation. The dialog's positive button then ends the stream,
            // closes the screen and stops the service.
            live.findViewById<Button>(R.id.btn_stop).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("the screen to close") { live.isFinishing }
            waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
            assertFalse(service.genericStream!!.isStreaming)
        }
    }

    @Test
    fun aClosedServerShowsTheNetworkError() {
        // The port comes from a socket that is closed at once, so nothing listens on it and the
        // connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val setup = openSetup()
        setup.findViewById<TabLayout>(R.id.tab_stream_mode).getTabAt(1)!!.select()
        setup.findViewById<EditText>(R.id.edit_stream_url).setText("rtmp://127.0.0.1:$port/live2")
        setup.findViewById<EditText>(R.id.edit_stream_key).setText("my-key")
        setup.findViewById<Button>(R.id.btn_key_go_live).performClick()
        val (_, live) = consentAndStart(setup)
        waitFor("the network error") { status(live) == live.getString(R.string.network_error) }
    }

    @Test
    fun theNotificationStopActionEndsTheStream() {
        Listener().use { rtmp ->
            val setup = openSetup()
            setup.findViewById<TabLayout>(R.id.tab_stream_mode).getTabAt(1)!!.select()
            // The whole RTMP address with the key appended, typed into the key field alone, still
            // reaches LIVE.
            setup.findViewById<EditText>(R.id.edit_stream_key).setText(rtmp.url + "/key")
            setup.findViewById<Button>(R.id.btn_key_go_live).performClick()
            val (service, live) = consentAndStart(setup)
            waitFor("LIVE") { status(live) == live.getString(R.string.live) }
            val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(StreamService.NOTIF_ID)
            // Hands the Stop action's intent to onStartCommand as the system would, with start id
            // 2.
            service.onStartCommand(shadowOf(notification.actions.single().actionIntent).savedIntent, 0, 2)
            waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
            assertFalse(service.genericStream!!.isStreaming)
        }
    }
}
