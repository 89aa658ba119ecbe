/*
 * Drives the YouTube features against the `youtube` server object from AppTest. In settings it
 * covers the account, the channel choice, the broadcast details and sign-out. It also covers going
 * live with a created and bound broadcast, sign-in gating, closing setup mid-request, the floating
 * chat, and YouTubeApi's parsing and fallbacks. Tests call activate() and signIn() first when they
 * need a licence or a stored token. They then act through real activities or the API and wait for
 * the server's state or a toast.
 */
package com.evromex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evromex.app.data.Prefs
import com.evromex.app.overlay.FloatingChatOverlay
import com.evromex.app.streaming.StreamService
import com.evromex.app.youtube.YouTubeApi
import com.evromex.app.youtube.YouTubeAuthManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import standins.ScreenCaptureStandIn

@RunWith(RobolectricTestRunner::class)
class YouTubeTest : AppTest() {

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun settingsShowsTheAccountSyncsDetailsAndSignsOut() {
        activate()
        signIn()
        // A ready broadcast for the details save to update.
        val live = youtube.addBroadcast("Old title", "ready")
        val main = launch() as MainActivity
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        // Selecting the settings tab loads the account asynchronously, so the test settles and
        // then waits for the channel name.
        settle(1)
        waitFor("the account") { text(main, R.id.txt_youtube_account_name) == "Evro Channel" }
        val channels = main.findViewById<Spinner>(R.id.spinner_youtube_channels)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_youtube_channel_selector).visibility)
        // Both channels of the youtube server fill the spinner, and the server's stream key has
        // been copied into the manual stream key.
        assertEquals(listOf("Evro Channel", "Evro Brand"), (0 until channels.count).map { channels.getItemAtPosition(it) })
        assertEquals(youtube.streamKey, Prefs.get(app).manualStreamKey)
        // Picking the second entry stores its channel id in the youtube_settings file.
        channels.setSelection(1)
        settle(2)
        val ytPrefs = app.getSharedPreferences("youtube_settings", Context.MODE_PRIVATE)
        assertEquals("UC-brand", ytPrefs.getString("selected_channel_id", null))

        main.findViewById<EditText>(R.id.edit_youtube_title).setText("Ranked games")
        main.findViewById<EditText>(R.id.edit_youtube_desc).setText("Come and watch")
        // Saving writes the title locally at once, before the asynchronous update reaches the
        // broadcast.
        main.findViewById<Button>(R.id.btn_save_youtube_details).performClick()
        assertEquals("Ranked games", ytPrefs.getString("stream_title", null))
        waitFor("the broadcast update") { toast() == "YouTube Live metadata updated!" }
        assertEquals("Ranked games", live.title)
        assertEquals("Come and watch", live.description)

        // While signed in, the same button signs out: the token is cleared, and the button text
        // and account name reset.
        main.findViewById<Button>(R.id.btn_youtube_signin).performClick()
        waitFor("the sign-out") { toast() == "Signed out of YouTube" }
        waitFor("the signed-out account") { text(main, R.id.btn_youtube_signin) == main.getString(R.string.sign_in_with_google) }
        assertEquals("YouTube Account", text(main, R.id.txt_youtube_account_name))
        assertNull(Prefs.get(app).accessToken)

        // Signed out, the button asks Google's sign-in activity; a cancelled sign-in shows its error code.
        while (shadowOf(main).nextStartedActivityForResult != null) Unit // the start's permission requests
        // The loop above takes one queued request per call until none remain, so the request read
        // after this click is the sign-in.
        main.findViewById<Button>(R.id.btn_youtube_signin).performClick()
        waitFor("the sign-in request") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val signIn = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.component?.className)
        // A cancelled result without data makes the screen toast the sign-in error code.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null)
        assertTrue(toast()!!.startsWith("Google sign in error code: "))
    }

    @Test
    fun goLiveOnYouTubeCreatesBindsStreamsAndCompletesTheBroadcast() {
        activate()
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A three-byte thumbnail file and a saved title, both of which the broadcast created on
        // go-live is expected to carry.
        val thumb = File(app.filesDir, "youtube_thumbnail.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        app.getSharedPreferences("youtube_settings", Context.MODE_PRIVATE).edit()
            .putString("thumbnail_path", thumb.absolutePath).putString("stream_title", "Launch day").commit()
        val setup = Robolectric.buildActivity(StreamSetupActivity::class.java).setup().get()
        waitFor("the signed-in status") { text(setup, R.id.txt_youtube_signed_in_status) == "✅  Signed in as: Evro Channel" }

        // The click creates the broadcast, binds it to youtube.streamId and uploads the thumbnail,
        // all before the capture request is made.
        setup.findViewById<Button>(R.id.btn_youtube_go_live).performClick()
        waitFor("the capture request") { shadowOf(setup).peekNextStartedActivityForResult() != null }
        val broadcast = youtube.broadcasts.single()
        assertEquals("Launch day", broadcast.title)
        assertEquals(youtube.streamId, broadcast.boundStreamId)
        assertArrayEquals(byteArrayOf(1, 2, 3), youtube.thumbnails[broadcast.id])

        // The same consent, service start and live-screen steps as StreamKeyLiveTest's
        // consentAndStart.
        shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivityForResult.intent, Activity.RESULT_OK, ScreenCaptureStandIn.consent())
        val service = Robolectric.buildService(StreamService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val live = Robolectric.buildActivity(LiveActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        // Once ingest connects, the broadcast moves to live over exactly one ingest connection.
        waitFor("the broadcast to go live") { broadcast.status == "live" }
        assertEquals(1, youtube.ingestConnections)
        assertEquals(live.getString(R.string.live), text(live, R.id.text_status))

        // Confirming Stop completes the broadcast and stops the service.
        live.findViewById<Button>(R.id.btn_stop).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the broadcast to complete") { broadcast.status == "complete" }
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun withoutATokenTheYouTubeTabAsksToSignIn() {
        activate()
        val setup = Robolectric.buildActivity(StreamSetupActivity::class.java).setup().get()
        // Without a token the status shows a warning. Go-live then toasts, creates no broadcast
        // and leaves the button enabled.
        waitFor("the status") { text(setup, R.id.txt_youtube_signed_in_status).startsWith("⚠️  Not signed in") }
        setup.findViewById<Button>(R.id.btn_youtube_go_live).performClick()
        waitFor("the sign-in toast") { toast() == "Please sign in to YouTube first via Settings → YouTube Account" }
        assertTrue(youtube.broadcasts.isEmpty())
        assertTrue(setup.findViewById<Button>(R.id.btn_youtube_go_live).isEnabled)
    }

    @Test
    fun closingTheSetupScreenWhileTheBroadcastIsCreatedStartsNothing() {
        activate()
        signIn()
        // Uncaught exceptions from any thread are collected instead of ending the run, and the
        // previous handler is restored in finally.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            val controller = Robolectric.buildActivity(StreamSetupActivity::class.java).setup()
            // The stand-in answers nothing while its lock is held, so the screen closes mid-request.
            synchronized(youtube) {
                controller.get().findViewById<Button>(R.id.btn_youtube_go_live).performClick()
                settle(2)
                // The activity is torn down while the request is blocked. After the lock is
                // released, no crash may surface and no capture request may start.
                controller.pause().stop().destroy()
            }
            settle(40)
            assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
            assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun floatingChatListsTheActiveBroadcastsMessages() {
        // Allowing overlay drawing lets the chat window be added.
        ShadowSettings.setCanDrawOverlays(true)
        signIn()
        val broadcast = youtube.addBroadcast("Tonight", "live")
        youtube.addChatMessage(broadcast.liveChatId, "Ann", "first")
        val chat = FloatingChatOverlay(app)
        chat.show()
        // The overlay polls the active broadcast's chat, so a later message appears after the next
        // poll.
        waitFor("the first message") { chat.chatMessages.map { it.message } == listOf("first") }
        youtube.addChatMessage(broadcast.liveChatId, "Bob", "second")
        waitFor("the next poll") { chat.chatMessages.map { it.message } == listOf("first", "second") }
        assertEquals("Bob", chat.chatMessages[1].authorName)
        // windows() lists the added overlay windows. The single window's list shows both messages,
        // and dismiss removes the window.
        assertEquals(2, windows().single().findViewById<RecyclerView>(R.id.recycler_live_chat).adapter!!.itemCount)
        chat.dismiss()
        settle(1)
        assertTrue(windows().isEmpty())
    }

    @Test
    fun apiParsingAndFallbacks() = runBlocking {
        signIn()
        val api = YouTubeApi(YouTubeAuthManager(app))
        youtube.channels["UC-own-again"] = "Evro Channel 2" to true
        // Channels come back in the server's order, including one added after sign-in.
        assertEquals(listOf("UC-own", "UC-brand", "UC-own-again"), api.listChannels().map { it.id })
        val stream = api.fetchDefaultLiveStream()!!
        // The RTMP URL joins the ingestion address and the stream key with a slash.
        assertEquals("${youtube.ingestionAddress}/${youtube.streamKey}", stream.rtmpUrl)

        // A refused insert reuses the first broadcast that has not gone live.
        youtube.refuseInserts = true
        // With nothing to reuse, the refused insert yields null. After that, a completed broadcast
        // is passed over for the ready one, whose id and chat id are returned.
        assertNull(api.createAndBindLive("t", "d", "public"))
        youtube.addBroadcast("Done", "complete")
        val ready = youtube.addBroadcast("Ready one", "ready")
        val reused = api.createAndBindLive("t", "d", "public")!!
        assertEquals(ready.id, reused.broadcastId)
        assertEquals(ready.liveChatId, reused.liveChatId)

        assertTrue(api.transitionToLive(ready.id))
        // A transition the server does not accept returns false, and so does a snippet update for
        // an unknown broadcast.
        assertEquals(false, api.transition(ready.id, "testing"))
        assertEquals(false, api.updateBroadcastSnippet("no-such-broadcast", "t", "d"))

        // A rejected token is dropped, so the next call has none to send.
        Prefs.get(app).accessToken = "ya29.revoked"
        // The rejected call yields an empty list rather than an error.
        assertTrue(api.listBroadcasts().isEmpty())
        assertNull(Prefs.get(app).accessToken)
    }
}
