/*
 * Gets an RTMP destination in one of two ways, asks for screen-capture permission, then gives both
 * to a foreground streaming service and opens the live screen. In the first tab it checks the
 * YouTube sign-in and creates and binds a broadcast off the main thread. If that fails it falls
 * back to the account's default stream or a saved key. In the second tab it builds the URL from
 * the typed server and key. Both paths write the pending fields before requestMediaProjection,
 * because the permission callback and the delayed service hand-off read them later. The Go Live
 * buttons stay disabled while a path runs and are re-enabled where it stops short of going live.
 */
package com.evromex.app

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evromex.app.data.AudioSourceMode
import com.evromex.app.data.Prefs
import com.evromex.app.databinding.ActivityStreamSetupBinding
import com.evromex.app.streaming.StreamService
import com.evromex.app.youtube.YouTubeApi
import com.evromex.app.youtube.YouTubeAuthManager
import com.google.android.material.tabs.TabLayout

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * StreamSetupActivity — dual-mode Go Live screen.
 *
 * Tab 0: YouTube (Auto) — creates a YouTube Live Broadcast via the YouTube API
 * Tab 1: Stream Key      — user types Stream URL + Stream Key directly
 *
 * Flow (both modes):
 *   1. Build RTMP URL (auto or manual)
 *   2. Request system MediaProjection dialog
 *   3. Start foreground StreamService
 *   4. Prepare the stream in StreamService
 *   5. Open LiveActivity
 */
class StreamSetupActivity : AppCompatActivity() {

    companion object {
        /**
         * Tag for every log line written by this screen.
         */
        private const val TAG = "StreamSetupActivity"
        fun newIntent(context: Context) = Intent(context, StreamSetupActivity::class.java)
    }

    /**
     * These four are set in onCreate before any listener or coroutine can run, so later code can
     * read them without checks.
     */
    private lateinit var binding: ActivityStreamSetupBinding
    private lateinit var auth: YouTubeAuthManager
    private lateinit var api: YouTubeApi
    private lateinit var prefs: Prefs

    /** Active tab: 0 = YouTube Auto, 1 = Stream Key */
    private var activeMode = 0

    // RTMP pending state (shared between modes)
    private var pendingRtmpUrl: String? = null
    /**
     * Both stay null in Stream Key mode and when only a default stream or stored key is used, and
     * LiveActivity receives them as nullable.
     */
    private var pendingBroadcastId: String? = null
    private var pendingStreamId: String? = null

    /**
     * Used only to delay the hand-off to StreamService after it is started.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == AppCompatActivity.RESULT_OK && result.data != null) {
            // The same condition already checked result.data for null, which is why the !! here
            // does not throw.
            startStreamingWithProjection(result.resultCode, result.data!!)
        } else {
            Toast.makeText(this, "Screen capture permission denied", Toast.LENGTH_SHORT).show()
            // The button was disabled by the Go Live path, so it is turned back on to let the user
            // retry.
            setButtonsEnabled(true)
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStreamSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // auth and api must exist before updateSignInStatus runs just below, and api takes auth
        // for its requests.
        prefs = Prefs.get(applicationContext)
        auth  = YouTubeAuthManager(applicationContext)
        api   = YouTubeApi(auth)

        // The listener is attached after both tabs are added, so it does not fire for the first
        // tab, and activeMode keeps its initial 0 until the user switches.
        setupTabs()
        setupButtons()
        updateSignInStatus()

        // Pre-fill stream key if saved previously
        val savedKey = prefs.manualStreamKey?.trim() ?: ""
        // The key is trimmed, and a blank saved value leaves the field untouched.
        if (savedKey.isNotEmpty()) {
            binding.editStreamKey.setText(savedKey)
        }
    }

    // ── Tab setup ──────────────────────────────────────────────────────────────

    private fun setupTabs() {
        binding.tabStreamMode.addTab(
            binding.tabStreamMode.newTab().setText("YouTube (Auto)")
        )
        binding.tabStreamMode.addTab(
            binding.tabStreamMode.newTab().setText("Stream Key")
        )

        binding.tabStreamMode.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                activeMode = tab.position
                // Only positions 0 and 1 exist, and each shows one card and hides the other.
                when (tab.position) {
                    0 -> {
                        binding.cardYoutubeMode.visibility = View.VISIBLE
                        binding.cardKeyMode.visibility = View.GONE
                    }
                    1 -> {
                        binding.cardYoutubeMode.visibility = View.GONE
                        binding.cardKeyMode.visibility = View.VISIBLE
                    }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    // ── Button listeners ───────────────────────────────────────────────────────

    private fun setupButtons() {
        // YouTube Auto mode
        binding.btnYoutubeGoLive.setOnClickListener {
            onGoLiveYouTube()
        }

        // Stream Key mode
        binding.btnKeyGoLive.setOnClickListener {
            onGoLiveWithKey()
        }
    }

    // ── YouTube Auto mode ──────────────────────────────────────────────────────

    private fun updateSignInStatus() {
        // The token check and profile request run on IO. runCatching turns any profile failure
        // into null, which then shows as not signed in.
        lifecycleScope.launch(Dispatchers.IO) {
            val validToken = auth.validAccessTokenSync()
            val profile = if (validToken != null) {
                runCatching { api.fetchProfile() }.getOrNull()
            } else {
                null
            }

            // View updates must run on the main thread.
            withContext(Dispatchers.Main) {
                if (profile != null) {
                    binding.txtYoutubeSignedInStatus.text = "✅  Signed in as: ${profile.name}"
                    binding.txtYoutubeSignedInStatus.setTextColor(getColor(android.R.color.holo_green_light))
                } else {
                    binding.txtYoutubeSignedInStatus.text = "⚠️  Not signed in. Please sign in via Settings → YouTube Account."
                    binding.txtYoutubeSignedInStatus.setTextColor(getColor(android.R.color.holo_orange_light))
                }
            }
        }
    }

    /**
     * lifecycleScope.launch runs on the main thread here. Buttons are disabled first so a second
     * tap cannot start another broadcast.
     */
    private fun onGoLiveYouTube() = lifecycleScope.launch {
        setButtonsEnabled(false)
        // The token check may block on a refresh, so it runs on IO, as in updateSignInStatus.
        val validToken = withContext(Dispatchers.IO) { auth.validAccessTokenSync() }
        if (validToken == null) {
            setButtonsEnabled(true)
            Toast.makeText(
                this@StreamSetupActivity,
                "Please sign in to YouTube first via Settings → YouTube Account",
                Toast.LENGTH_LONG
            ).show()
            return@launch
        }

        Toast.makeText(this@StreamSetupActivity, "Creating YouTube Live Broadcast...", Toast.LENGTH_SHORT).show()

        // A child of this screen's scope: closing the screen cancels it before it touches views.
        launch(Dispatchers.IO) {
            // Results are collected in locals and copied to the pending fields only on the main
            // thread below.
            var resultUrl: String? = null
            var resultBroadcast: String? = null
            var resultStream: String? = null

            try {
                // Read title/desc/thumb from YouTube settings prefs
                val ytPrefs = getSharedPreferences("youtube_settings", MODE_PRIVATE)
                // The elvis covers a stored null. The title falls back to the same default, while
                // the description falls back to an empty string.
                val title = ytPrefs.getString("stream_title",
                    "AE StreamDroid Live Stream") ?: "AE StreamDroid Live Stream"
                val desc = ytPrefs.getString("stream_desc",
                    "Streamed live via AE StreamDroid") ?: ""
                val thumbPath = ytPrefs.getString("thumbnail_path", null)

                // Try creating a broadcast first
                val result = api.createAndBindLive(title, desc, "public")

                if (result != null) {
                    resultUrl         = result.stream.rtmpUrl
                    resultBroadcast   = result.broadcastId
                    resultStream      = result.stream.streamId

                    // Also persist the stream key as a fallback
                    prefs.manualStreamKey = result.stream.streamKey

                    Log.i(TAG, "YouTube Live ready: broadcastId=$resultBroadcast url=$resultUrl")

                    // Upload thumbnail if one was selected; failures are ignored
                    if (!thumbPath.isNullOrEmpty() && File(thumbPath).exists()) {
                        runCatching {
                            val bytes = File(thumbPath).readBytes()
                            api.setThumbnail(result.broadcastId, bytes, "image/jpeg")
                        }
                    }
                } else {
                    // Broadcast creation failed — fall back to the default live stream
                    Log.w(TAG, "createAndBindLive returned null — falling back to permanent stream key")
                    // Only the URL comes back here. Broadcast and stream ids stay null, and a null
                    // fallback leaves resultUrl null.
                    val fallback = api.fetchDefaultLiveStream()
                    if (fallback != null) {
                        resultUrl = fallback.rtmpUrl
                        prefs.manualStreamKey = fallback.streamKey
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "YouTube setup error", t)

                // On error, use stored manual stream key directly
                val storedKey = prefs.manualStreamKey?.trim() ?: ""
                // A full rtmp:// URL saved in Stream Key mode is used whole, as that mode does.
                if (storedKey.startsWith("rtmp://")) {
                    resultUrl = storedKey
                } else if (storedKey.isNotEmpty()) {
                    resultUrl = "rtmp://a.rtmp.youtube.com/live2/$storedKey"
                }
            }

            withContext(Dispatchers.Main) {
                // An empty URL is treated like null, so the user stays on this screen with the
                // buttons usable again.
                if (resultUrl.isNullOrEmpty()) {
                    setButtonsEnabled(true)
                    Toast.makeText(
                        this@StreamSetupActivity,
                        "Could not get YouTube stream URL. Check your account in Settings.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    pendingRtmpUrl      = resultUrl
                    pendingBroadcastId  = resultBroadcast
                    pendingStreamId     = resultStream
                    requestMediaProjection()
                }
            }
        }
    }

    // ── Stream Key mode ────────────────────────────────────────────────────────

    private fun onGoLiveWithKey() {
        // Null-safe reads turn missing text into empty strings before the checks.
        val serverUrl = binding.editStreamUrl.text?.toString()?.trim() ?: ""
        val streamKey = binding.editStreamKey.text?.toString()?.trim() ?: ""

        // The check runs before buttons are disabled, so the early return needs no re-enable.
        if (streamKey.isEmpty()) {
            Toast.makeText(this, "Please enter your Stream Key", Toast.LENGTH_SHORT).show()
            return
        }

        // Build full RTMP URL.
        // If server is empty, use YouTube default server.
        // If server ends with / strip it.
        val baseServer = if (serverUrl.isEmpty()) {
            "rtmp://a.rtmp.youtube.com/live2"
        } else {
            serverUrl.removeSuffix("/")
        }

        // If the user pasted a full rtmp:// URL as the key, treat it as the full URL
        val rtmpUrl = if (streamKey.startsWith("rtmp://")) {
            streamKey
        } else {
            "$baseServer/$streamKey"
        }

        // Save key for future use
        prefs.manualStreamKey = streamKey

        setButtonsEnabled(false)
        pendingRtmpUrl     = rtmpUrl
        // Cleared so ids left over from an earlier YouTube attempt are not passed to the service
        // or LiveActivity.
        pendingBroadcastId = null
        pendingStreamId    = null
        requestMediaProjection()
    }

    // ── Accessibility Service check & prompt ─────────────────────────────────

    private fun isAccessibilityServiceEnabled(): Boolean {
        // Entries are parsed into ComponentName and compared, so a match does not depend on how
        // the setting spells the class name.
        val expectedComponentName = android.content.ComponentName(this, com.evromex.app.streaming.AudioAccessibilityService::class.java)
        // The setting is null when no accessibility service is enabled, which counts as not
        // enabled.
        val enabledServicesSetting = android.provider.Settings.Secure.getString(
            contentResolver,
            android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        colonSplitter.setString(enabledServicesSetting)
        while (colonSplitter.hasNext()) {
            val componentNameString = colonSplitter.next()
            val enabledService = android.content.ComponentName.unflattenFromString(componentNameString)
            if (enabledService != null && enabledService == expectedComponentName) {
                return true
            }
        }
        return false
    }

    /**
     * Buttons remain disabled while the dialog is open. Going to settings or cancelling re-enables
     * them so the user can tap again, and only "Ignore & Go Live" continues.
     */
    private fun promptEnableAccessibilityService(onConfirm: () -> Unit) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Enable Audio Mix Service")
            .setMessage("To record your in-game teammates' voice chat and share your microphone concurrently with BGMI/Discord, please enable 'AE StreamDroid Audio Mix Service' in the system Accessibility settings.")
            .setPositiveButton("Go to Settings") { _, _ ->
                val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                startActivity(intent)
                setButtonsEnabled(true)
            }
            .setNegativeButton("Ignore & Go Live") { _, _ ->
                onConfirm()
            }
            .setOnCancelListener {
                setButtonsEnabled(true)
            }
            .show()
    }

    private fun requestMediaProjection() {
        val audioSource = prefs.audioSource
        // Only MIX mode needs the accessibility service, and the stored value is compared with the
        // enum's name string.
        if (audioSource == AudioSourceMode.MIX.name && !isAccessibilityServiceEnabled()) {
            promptEnableAccessibilityService {
                executeRequestMediaProjection()
            }
        } else {
            executeRequestMediaProjection()
        }
    }

    private fun executeRequestMediaProjection() {
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as MediaProjectionManager
        // The system dialog's outcome arrives in projectionLauncher's callback.
        projectionLauncher.launch(projectionManager.createScreenCaptureIntent())
    }

    /**
     * Reached only after the user granted capture, with the result code and data the service
     * needs.
     */
    private fun startStreamingWithProjection(resultCode: Int, data: Intent) {
        // Start foreground service
        val serviceIntent = Intent(this, StreamService::class.java).apply {
            action = StreamService.ACTION_START
            putExtra(StreamService.EXTRA_RTMP_URL,     pendingRtmpUrl)
            putExtra(StreamService.EXTRA_BROADCAST_ID, pendingBroadcastId)
        }
        // The service is started before the delay below, so it keeps running even if the hand-off
        // later fails.
        startForegroundService(serviceIntent)

        // Wait for service, then prepare stream
        mainHandler.postDelayed({
            val service = StreamService.INSTANCE
            if (service != null) {
                // The projection result goes to the service, and false means the encoder could not
                // be set up.
                val ok = service.prepareStream(resultCode, data)
                if (ok) {
                    startActivity(LiveActivity.newIntent(
                        this,
                        pendingRtmpUrl ?: "",
                        pendingBroadcastId,
                        pendingStreamId
                    ))
                    // Finishing removes this screen, so leaving LiveActivity does not return here.
                    finish()
                } else {
                    setButtonsEnabled(true)
                    Toast.makeText(this, "Failed to initialize stream encoder", Toast.LENGTH_LONG).show()
                }
            } else {
                setButtonsEnabled(true)
                Toast.makeText(this, "Stream Service not ready. Try again.", Toast.LENGTH_LONG).show()
            }
        }, 600)
    }

    /**
     * Both buttons change together, whichever tab is active.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        binding.btnYoutubeGoLive.isEnabled = enabled
        binding.btnKeyGoLive.isEnabled     = enabled
    }
}
