/*
 * Runs a foreground Android service that captures the screen through a MediaProjection, encodes it
 * with a GenericStream and pushes it to an RTMP URL, with optional local MP4 recording alongside.
 * An ACTION_START intent stores the URL and broadcast id, and prepareStream, called with the
 * projection grant, builds the stream, prepares video and audio through fallback settings and
 * auto-starts if a URL is already stored. Library connection callbacks and user actions move one
 * shared StreamStatus, which updateStatus mirrors to the listener and the notification on the main
 * looper. Pause swaps the GL filter without dropping the connection, and stopStreaming releases
 * the stream, marks the broadcast complete and stops the service.
 */
package com.evromex.app.streaming

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.evromex.app.LiveActivity
import com.evromex.app.R
import com.evromex.app.data.AudioSourceMode
import com.evromex.app.data.Prefs
import com.evromex.app.data.StreamConfig
import com.evromex.app.data.StreamPresets
import com.evromex.app.overlay.FloatingControlOverlay
import com.evromex.app.overlay.PauseVideoFilterRender
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.InternalAudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.audio.MixAudioSource
import com.pedro.encoder.input.sources.video.ScreenSource
import com.pedro.library.generic.GenericStream

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns the RTMP stream session. Holds a GenericStream that captures the screen
 * (MediaProjection via ScreenSource) and streams it to the RTMP ingest URL.
 */
class StreamService : Service(), ConnectChecker {

    /**
     * Action and extra keys that callers use to build intents for onStartCommand, plus the static
     * handle to the live service.
     */
    companion object {
        const val TAG = "StreamService"
        const val ACTION_START = "com.evromex.app.ACTION_START"
        const val ACTION_STOP = "com.evromex.app.ACTION_STOP"
        const val ACTION_TOGGLE_PAUSE = "com.evromex.app.ACTION_TOGGLE_PAUSE"
        const val ACTION_TOGGLE_RECORD = "com.evromex.app.ACTION_TOGGLE_RECORD"
        const val EXTRA_RTMP_URL = "com.evromex.app.EXTRA_RTMP_URL"
        const val EXTRA_BROADCAST_ID = "com.evromex.app.EXTRA_BROADCAST_ID"
        /**
         * One id serves startForeground and every later notify call, so each status update
         * replaces the same foreground notification instead of adding a new one.
         */
        const val NOTIF_ID = 1001

        @Volatile var INSTANCE: StreamService? = null
            private set
        /**
         * PREPARING is not in this list, so this returns false until a connection is attempted.
         */
        fun isRunning(): Boolean = INSTANCE?.streamStatus == StreamStatus.LIVE || INSTANCE?.streamStatus == StreamStatus.CONNECTING || INSTANCE?.streamStatus == StreamStatus.PAUSED || INSTANCE?.streamStatus == StreamStatus.RECORDING
    }

    /**
     * updateStatus is the only writer of streamStatus. IDLE is both the starting value and the
     * state after a disconnect or stop, while FAILED comes from a failed preparation, a
     * startStream exception or a connection failure.
     */
    enum class StreamStatus { IDLE, PREPARING, CONNECTING, LIVE, PAUSED, RECORDING, FAILED }

    /**
     * Filled in onCreate before initialize runs; config is set once by initialize and read later
     * by prepareStream and its force-render call.
     */
    private lateinit var prefs: Prefs
    private lateinit var config: StreamConfig

    /**
     * Null until prepareStream constructs a stream, and replaced on each later prepareStream call;
     * most controls return early while it is null.
     */
    var genericStream: GenericStream? = null
        private set

    /**
     * Created, replaced and dismissed only inside main-looper posts or onDestroy, because window
     * work must run on the main thread.
     */
    internal var floatingControlOverlay: FloatingControlOverlay? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    var isMicMuted = false; private set

    /**
     * Dismisses any bubble already shown before adding a new one, so two bubbles never stay on
     * screen together.
     */
    fun showFloatingBubbleOverlay() {
        mainHandler.post {
            floatingControlOverlay?.dismiss()
            val overlay = FloatingControlOverlay(this, this)
            overlay.show(currentBroadcastId)
            floatingControlOverlay = overlay
        }
    }
    /**
     * True while the pause filter is on the GL pipeline; togglePause flips it and uses it to pick
     * resume or pause.
     */
    var isPaused = false; private set
    var isRecording = false; private set

    fun setMicVolumeGain(gain: Float) {
        // No-op: gain is not applied to the stream
    }

    /**
     * The flag flips even when no stream exists or the audio source is not a MicrophoneSource, as
     * with internal or mixed audio; in those cases only the flag changes.
     */
    fun toggleMicMute() {
        isMicMuted = !isMicMuted
        (genericStream?.audioSource as? MicrophoneSource)?.let { if (isMicMuted) it.mute() else it.unMute() }
    }

    /**
     * Resuming reapplies the saved overlay filter, or NoFilterRender, over the pause filter and
     * returns to RECORDING or LIVE by the record flag. Any throw is logged, and if it comes before
     * the flag assignment the state stays as it was.
     */
    fun togglePause() {
        val stream = genericStream ?: return
        try {
            if (isPaused) {
                // Resume stream
                applyActiveOverlayFilter(stream)
                isPaused = false
                updateStatus(if (isRecording) StreamStatus.RECORDING else StreamStatus.LIVE)
            } else {
                // Pause stream
                val pauseVideo = getSharedPreferences("overlay", Context.MODE_PRIVATE).getString("pause_video_uri", null)
                val filter = PauseVideoFilterRender(applicationContext, pauseVideo?.let { android.net.Uri.parse(it) })
                    .apply { isPaused = true }
                // Pause only swaps the GL filter for the pause video. The stream is not stopped, so
                // the connection stays open.
                stream.glInterface.setFilter(filter)
                isPaused = true
                updateStatus(StreamStatus.PAUSED)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error toggling pause state", e)
        }
    }

    /**
     * Entry point kept beside toggleRecord; both take the same path.
     */
    fun toggleRecording() {
        toggleRecord()
    }

    /**
     * Set only after startRecord returns, then read and cleared when recording stops so the
     * saved-file toast can name it.
     */
    private var currentRecordPath: String? = null

    /**
     * The record flag flips before any work; a failed start flips it back, so the flag stays true
     * only while a recording is active.
     */
    fun toggleRecord() {
        val stream = genericStream ?: run {
            android.widget.Toast.makeText(applicationContext, "Please start stream setup first to enable screen recording", android.widget.Toast.LENGTH_LONG).show()
            return
        }
        isRecording = !isRecording
        if (isRecording) {
            // getExternalFilesDir returns null when external storage is unavailable, in which case
            // the file goes to internal app storage.
            val dir = getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES) ?: filesDir
            dir.mkdirs()
            // A millisecond timestamp in the name keeps successive recordings from overwriting
            // each other.
            val path = File(dir, "AE_Stream_${System.currentTimeMillis()}.mp4").absolutePath
            var success = false
            
            try {
                stream.startRecord(path) { status -> Log.i(TAG, "Record status callback: $status") }
                success = true
                Log.i(TAG, "Local screen recording started at $path")
            } catch (e: Throwable) {
                Log.e(TAG, "Failed starting record at $path", e)
            }

            if (!success) {
                isRecording = false
                currentRecordPath = null
                mainHandler.post {
                    android.widget.Toast.makeText(applicationContext, "Failed to start local screen recording", android.widget.Toast.LENGTH_LONG).show()
                    // After a failed start the status follows whether the live stream is still
                    // running: LIVE if it is, IDLE if not.
                    updateStatus(if (stream.isStreaming) StreamStatus.LIVE else StreamStatus.IDLE)
                }
                return
            }

            currentRecordPath = path
            updateStatus(StreamStatus.RECORDING)
            mainHandler.post {
                android.widget.Toast.makeText(applicationContext, "Screen Recording Started! Saved to Movies/AE_Stream_*.mp4", android.widget.Toast.LENGTH_LONG).show()
            }
        } else {
            // stopRecord runs on an IO coroutine to keep it off the caller's thread; whether it
            // threw picks which toast is shown.
            CoroutineScope(Dispatchers.IO).launch {
                val saved = try {
                    stream.stopRecord()
                    true
                } catch (e: Throwable) {
                    Log.e(TAG, "Failed stopping record", e)
                    false
                }
                // Captured before clearing so the toast still has the path after the field is
                // reset.
                val recPath = currentRecordPath
                currentRecordPath = null
                mainHandler.post {
                    android.widget.Toast.makeText(applicationContext, if (saved) "Screen Recording Saved! $recPath" else "Failed to save local screen recording", android.widget.Toast.LENGTH_LONG).show()
                    updateStatus(if (stream.isStreaming) StreamStatus.LIVE else StreamStatus.IDLE)
                }
            }
        }
    }

    private var listener: StreamStatusListener? = null
    /**
     * Pushes the current status right away so a new listener does not wait for the next change;
     * passing null detaches the listener.
     */
    fun setListener(l: StreamStatusListener?) { listener = l; l?.onStatus(streamStatus) }

    private var streamStatus: StreamStatus = StreamStatus.IDLE

    fun interface StreamStatusListener { fun onStatus(status: StreamStatus) }
    /**
     * The field is written at once on the calling thread, so isRunning sees it immediately;
     * listener calls and the notification rebuild are posted to the main looper, whichever thread
     * called.
     */
    private fun updateStatus(s: StreamStatus) {
        streamStatus = s
        mainHandler.post { listener?.onStatus(s); updateNotification() }
    }

    private var currentRtmpUrl: String? = null  // Set on ACTION_START, used by prepareStream() to auto-start
    private var currentBroadcastId: String? = null  // Set on ACTION_START, used to transition broadcast

    /**
     * Both are kept so the callback can be unregistered before the projection is stopped, in
     * prepareStream and in onDestroy.
     */
    private var mediaProjection: MediaProjection? = null
    private var projectionCallback: MediaProjection.Callback? = null

    /**
     * The "streaming" channel is created before initialize because initialize posts the foreground
     * notification on that channel; IMPORTANCE_LOW keeps it silent.
     */
    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        prefs = Prefs.get(applicationContext)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            android.app.NotificationChannel("streaming", getString(R.string.notification_channel_streaming), NotificationManager.IMPORTANCE_LOW))
        initialize()
    }

    /**
     * Binding is not supported; callers use INSTANCE instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startAsForeground runs for every command, so each start request is followed by a
     * startForeground call before any action is handled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground(isMediaProjectionActive = mediaProjection != null)
        when (intent?.action) {
            ACTION_START -> {
                val rtmpUrl = intent.getStringExtra(EXTRA_RTMP_URL)
                // The broadcast id is overwritten on every ACTION_START, even with null, while the
                // URL is replaced only by a non-empty value, so an empty extra keeps the previous
                // URL.
                currentBroadcastId = intent.getStringExtra(EXTRA_BROADCAST_ID)
                if (!rtmpUrl.isNullOrEmpty()) {
                    currentRtmpUrl = rtmpUrl
                    Log.i(TAG, "ACTION_START received, RTMP URL stored")
                }
            }
            ACTION_TOGGLE_RECORD -> toggleRecord()
            ACTION_TOGGLE_PAUSE -> togglePause()
            ACTION_STOP -> stopStreaming()
        }
        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent is null, so no action branch matches.
        return START_STICKY
    }

    /**
     * From Android Q the notification is posted with microphone and media projection types
     * together; if the system throws on that pair, the call is retried with the microphone type
     * alone, and a second failure is swallowed. From API 34 the platform method is called
     * directly, and below that ServiceCompat is used.
     */
    private fun startAsForeground(isMediaProjectionActive: Boolean = false) {
        val notification = buildNotification()
        
        // On Android 10 (Q), API 29 introduces explicit foreground service type checks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIF_ID, notification, types)
                } else {
                    androidx.core.app.ServiceCompat.startForeground(this, NOTIF_ID, notification, types)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "startForeground with types failed, falling back to MICROPHONE type only", e)
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(NOTIF_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    } else {
                        androidx.core.app.ServiceCompat.startForeground(this, NOTIF_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                    }
                } catch (e2: Throwable) {
                    // ignore
                }
            }
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    // ── GenericStream management ─────────────────────────────────────────────────

    /**
     * Called when MediaProjection permission data is available.
     * Builds a ScreenSource GenericStream with the active overlay filter applied.
     */
    fun prepareStream(resultCode: Int, data: Intent): Boolean {
        // Every step sits inside one try, so any throwable ends preparation with FAILED and a
        // false result.
        return try {
        // Foreground state is requested before getMediaProjection is called with the grant.
        startAsForeground(isMediaProjectionActive = true)
        val mpManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // A previous projection is detached from this session before it is stopped, so its end
        // cannot tear down the new one.
        projectionCallback?.let { mediaProjection?.unregisterCallback(it) }
        mediaProjection?.stop()
        // resultCode and data are the result of the screen-capture consent activity; a null
        // projection fails preparation here.
        val mp = mpManager.getMediaProjection(resultCode, data)
        if (mp == null) {
            Log.e(TAG, "MediaProjection is null")
            updateStatus(StreamStatus.FAILED)
            return false
        }

        // Store and register callback
        mediaProjection = mp
        // Ending the projection, for example from the system capture prompt, stops streaming; the
        // callback runs on mainHandler, so stopStreaming starts on the main thread.
        projectionCallback = object : MediaProjection.Callback() {
            override fun onStop() { Log.i(TAG, "MediaProjection stopped"); stopStreaming() }
        }.also { cb -> mp.registerCallback(cb, mainHandler) }

        // Build ScreenSource with context and MediaProjection
        val screenSource = ScreenSource(applicationContext, mp)

        // Audio source from preference — fallback to MicrophoneSource if unsupported
        val audioSourceMode = try { 
            // A stored name that matches no enum constant makes valueOf throw, which selects
            // MICROPHONE.
            AudioSourceMode.valueOf(prefs.audioSource) 
        } catch (e: Exception) { 
            AudioSourceMode.MICROPHONE 
        }
        val rawAudioSource = prefs.micSourceType
        // Maps the stored number to a MediaRecorder source: 0, 2, 3 and 4 are listed, and 1 or any
        // other value gives VOICE_RECOGNITION.
        val audioSourceType = when(rawAudioSource) {
            0 -> MediaRecorder.AudioSource.DEFAULT
            2 -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            3 -> MediaRecorder.AudioSource.MIC
            4 -> MediaRecorder.AudioSource.CAMCORDER
            else -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        }
        // Internal and mixed audio need the MediaProjection playback capture of API 29, so older
        // devices get a microphone source of the chosen type instead. If building any source
        // throws, MIC is tried and then DEFAULT.
        val audioSource: AudioSource = runCatching {
            when (audioSourceMode) {
                AudioSourceMode.MICROPHONE -> MicrophoneSource(audioSourceType)
                AudioSourceMode.INTERNAL -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    InternalAudioSource(mp)
                } else {
                    MicrophoneSource(audioSourceType)
                }
                AudioSourceMode.MIX -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    MixAudioSource(mp, null, audioSourceType)
                } else {
                    MicrophoneSource(audioSourceType)
                }
            }
        }.getOrElse { e ->
            Log.w(TAG, "Failed creating audio source $audioSourceMode, fallback to MIC", e)
            runCatching { MicrophoneSource(MediaRecorder.AudioSource.MIC) }
                .getOrElse { MicrophoneSource(MediaRecorder.AudioSource.DEFAULT) }
        }

        // Release previous stream safely before creating a new one
        genericStream?.let { old ->
            runCatching {
                if (old.isStreaming) old.stopStream()
                if (old.isRecording) old.stopRecord()
                old.release()
            }
        }

        // The service is both context and ConnectChecker, so connection events for this stream
        // arrive in the callbacks below.
        val newStream = GenericStream(this, this, screenSource, audioSource)
        genericStream = newStream

        // Apply active overlay filters (e.g. VideoOverlayFilterRender) to the GL interface
        applyActiveOverlayFilter(newStream)

        // Prepare video with the configured preset, oriented by the orientation setting.
        val (captureW, captureH, rotation) = computeCaptureSize(config)

        // Ensure width and height are even (many hardware encoders require multiples of 2)
        val videoWidth = (captureW / 2) * 2
        val videoHeight = (captureH / 2) * 2

        // Primary attempt
        var videoOk = runCatching {
            // Sizes are raised to at least 320x240 before the call; a false result or a throw both
            // leave videoOk false and start the fallback chain.
            newStream.prepareVideo(videoWidth.coerceAtLeast(320), videoHeight.coerceAtLeast(240), config.bitrate, config.fps, rotation = rotation)
        }.getOrDefault(false)

        // Fallback 1: 720p @ 2.5 Mbps / 30fps
        if (!videoOk) {
            videoOk = runCatching {
                newStream.prepareVideo(1280, 720, 2_500_000, 30)
            }.getOrDefault(false)
        }

        // Fallback 2: 480p @ 1.2 Mbps / 30fps
        if (!videoOk) {
            videoOk = runCatching {
                newStream.prepareVideo(854, 480, 1_200_000, 30)
            }.getOrDefault(false)
        }
        
        // Fallback 3: 360p @ 800 Kbps / 30fps
        if (!videoOk) {
            videoOk = runCatching {
                newStream.prepareVideo(640, 360, 800_000, 30)
            }.getOrDefault(false)
        }

        // Prepare stereo/mono audio with progressive sampling rate fallbacks for maximum compatibility.
        // 1) Try 48kHz Stereo (High Quality)
        var audioOk = runCatching {
            newStream.prepareAudio(48000, true, 160_000)
        }.getOrDefault(false)

        // 2) Fallback to 44.1kHz Stereo (Safe standard)
        if (!audioOk) {
            audioOk = runCatching {
                newStream.prepareAudio(44100, true, 128_000)
            }.getOrDefault(false)
        }

        // 3) Fallback to 48kHz Mono (Bypasses stereo hardware encoder constraints)
        if (!audioOk) {
            Log.w(TAG, "Stereo audio prep failed, falling back to Mono 48kHz")
            audioOk = runCatching {
                newStream.prepareAudio(48000, false, 96_000)
            }.getOrDefault(false)
        }

        // 4) Fallback to 44.1kHz Mono
        if (!audioOk) {
            Log.w(TAG, "Mono 48kHz audio prep failed, falling back to Mono 44.1kHz")
            audioOk = runCatching {
                newStream.prepareAudio(44100, false, 64_000)
            }.getOrDefault(false)
        }

        // 5) Fallback to 32kHz Mono
        if (!audioOk) {
            Log.w(TAG, "Mono 44.1kHz audio prep failed, falling back to Mono 32kHz")
            audioOk = runCatching {
                newStream.prepareAudio(32000, false, 64_000)
            }.getOrDefault(false)
        }

        // 6) Fallback to 16kHz Mono (Ultimate compatibility)
        if (!audioOk) {
            Log.w(TAG, "Mono 32kHz audio prep failed, falling back to Mono 16kHz")
            audioOk = runCatching {
                newStream.prepareAudio(16000, false, 32_000)
            }.getOrDefault(false)
        }

        // Only video decides success; it is checked after the audio attempts, and by then
        // genericStream already points at the new stream.
        if (!videoOk) {
            Log.e(TAG, "prepareVideo failed for ScreenSource")
            updateStatus(StreamStatus.FAILED)
            return false
        }

        // Apply saved audio hardening flags
        val prefs = getSharedPreferences("overlay", Context.MODE_PRIVATE)
        val ns = prefs.getBoolean("noise_cancellation", true)
        val aec = prefs.getBoolean("echo_cancellation", true)
        com.evromex.app.audio.AudioEffectsManager.applyEffects(android.media.MediaRecorder.AudioSource.MIC, ns, aec)

        // Start GL interface force rendering to guarantee downstream capability
        newStream.glInterface.setForceRender(true, config.fps)

        // PREPARING is set before any auto-start, so CONNECTING from startStreaming follows it.
        updateStatus(StreamStatus.PREPARING)

        // Show floating overlay control bubble window
        mainHandler.post {
            // The null check keeps a bubble created earlier, such as by onConnectionSuccess, from
            // being replaced.
            if (floatingControlOverlay == null) {
                val overlay = FloatingControlOverlay(this@StreamService, this@StreamService)
                overlay.show(currentBroadcastId)
                floatingControlOverlay = overlay
            }
        }

        Log.i(TAG, "Screen capture prepared (Audio OK: $audioOk)")

        // Auto-start streaming if RTMP URL was already received via ACTION_START intent
        val autoUrl = currentRtmpUrl
        // Covers ACTION_START arriving before the projection grant; a URL that arrives afterwards
        // needs a separate startStreaming call.
        if (!autoUrl.isNullOrEmpty()) {
            Log.i(TAG, "prepareStream complete — auto-starting stream")
            startStreaming(autoUrl)
        }

        true
        } catch (t: Throwable) {
            Log.e(TAG, "prepareStream failed", t)
            updateStatus(StreamStatus.FAILED)
            false
        }
    }

    /**
     * Reads the video overlay settings from the "overlay" preferences; chroma key defaults to on.
     */
    private fun applyActiveOverlayFilter(stream: com.pedro.library.generic.GenericStream) {
        val prefs = getSharedPreferences("overlay", Context.MODE_PRIVATE)
        val videoOverlayUri = prefs.getString("video_overlay_uri", null)
        val chromaKey = prefs.getBoolean("chroma_key", true)
        
        // The overlay is attached only when chroma key is on and a URI is saved. Otherwise, or if
        // attaching fails, NoFilterRender clears any pause image.
        if (chromaKey && !videoOverlayUri.isNullOrEmpty()) {
            try {
                val uri = android.net.Uri.parse(videoOverlayUri)
                val filter = com.evromex.app.overlay.VideoOverlayFilterRender(applicationContext, uri)
                // The stored 0 to 100 value is scaled to a fraction, so the default 50 becomes
                // 0.5.
                val sensitivity = prefs.getInt("chroma_sensitivity", 50) / 100f
                filter.setSensitive(sensitivity)
                stream.glInterface.setFilter(filter)
                Log.i(TAG, "VideoOverlayFilterRender successfully attached to GL stream filter pipeline")
            } catch (t: Throwable) {
                // A pause image must not stay on air: the screen then goes out unfiltered.
                Log.e(TAG, "Failed attaching VideoOverlayFilterRender", t)
                runCatching { stream.glInterface.setFilter(com.pedro.encoder.input.gl.render.filters.NoFilterRender()) }
            }
        } else {
            // Clear any active custom filtering
            try {
                stream.glInterface.setFilter(com.pedro.encoder.input.gl.render.filters.NoFilterRender())
            } catch (t: Throwable) {
            }
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────────

    private fun initialize() {
        // config is read only here, so a preset changed while the service lives takes effect only
        // after the service is created again.
        startAsForeground(isMediaProjectionActive = false)
        config = readConfig()
    }

    /**
     * Width, height, fps and bitrate come from the effective preset for the saved resolution
     * index; sampleRate is fixed at 48000 and not taken from the preset.
     */
    private fun readConfig(): StreamConfig {
        val preset = StreamPresets.getEffectivePreset(prefs.resolutionIndex, applicationContext)
        return StreamConfig(
            width = preset.width,
            height = preset.height,
            fps = preset.fps,
            bitrate = preset.bitrate,
            sampleRate = 48_000
        )
    }

    /** Returns (captureWidth, captureHeight, rotation) based on current orientation setting. */
    private fun computeCaptureSize(cfg: StreamConfig): Triple<Int, Int, Int> {
        val prefs = getSharedPreferences("overlay", android.content.Context.MODE_PRIVATE)
        val orientationPref = prefs.getInt("stream_orientation", 0)
        val w = cfg.width
        val h = cfg.height

        return when (orientationPref) {
            1 -> Triple(maxOf(w, h), minOf(w, h), 0)  // forced landscape
            2 -> Triple(minOf(w, h), maxOf(w, h), 0)  // forced portrait
            else -> {
                // Auto: match current display rotation
                val rotation = runCatching {
                    // A missing WindowManager or display, or any throw, gives rotation 0 and so a
                    // portrait size.
                    val wm = getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
                    @Suppress("DEPRECATION")
                    val display = wm?.defaultDisplay
                    when (display?.rotation ?: android.view.Surface.ROTATION_0) {
                        android.view.Surface.ROTATION_90 -> 90
                        android.view.Surface.ROTATION_180 -> 180
                        android.view.Surface.ROTATION_270 -> 270
                        else -> 0
                    }
                }.getOrDefault(0)
                val isRotated = rotation == 90 || rotation == 270
                val finalW = if (isRotated) maxOf(w, h) else minOf(w, h)
                val finalH = if (isRotated) minOf(w, h) else maxOf(w, h)
                Triple(finalW, finalH, 0)
            }
        }
    }

    // ── Stream control ───────────────────────────────────────────────────────────

    fun startStreaming(url: String) {
        // The URL is stored even when no stream exists yet, so a later prepareStream auto-starts
        // with it; a stream already running is left as it is.
        currentRtmpUrl = url
        val stream = genericStream ?: return
        if (stream.isStreaming) return

        updateStatus(StreamStatus.CONNECTING)
        // startStream runs on an IO coroutine; only an exception sets FAILED here, and the
        // connection result comes back through the ConnectChecker callbacks.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { stream.startStream(url) }
                .onFailure { e ->
                    Log.e(TAG, "startStream exception", e)
                    mainHandler.post { updateStatus(StreamStatus.FAILED) }
                }
        }
    }

    fun stopStreaming() {
        val stream = genericStream ?: return
        // The broadcast id is captured before the coroutine so later ACTION_START intents cannot
        // change which broadcast is completed.
        val broadcastId = currentBroadcastId
        CoroutineScope(Dispatchers.IO).launch {
            // Teardown failures are ignored so the broadcast transition and service shutdown still
            // run.
            runCatching {
                if (stream.isStreaming) stream.stopStream()
                if (stream.isRecording) stream.stopRecord()
                stream.release()
            }
            
            // Explicitly transition YouTube broadcast to "complete" status
            if (!broadcastId.isNullOrEmpty()) {
                runCatching {
                    // A new auth manager and API client are built for this one call, and a failed
                    // transition is ignored.
                    val auth = com.evromex.app.youtube.YouTubeAuthManager(applicationContext)
                    val api = com.evromex.app.youtube.YouTubeApi(auth)
                    api.transition(broadcastId, "complete")
                    Log.i(TAG, "YouTube broadcast $broadcastId transitioned to complete status")
                }
            }

            // Final cleanup runs on the main looper: the bubble is removed, listeners see IDLE,
            // the foreground notification is removed and the service stops itself.
            mainHandler.post { 
                floatingControlOverlay?.dismiss()
                floatingControlOverlay = null
                updateStatus(StreamStatus.IDLE)
                stopForeground(true)
                stopSelf()
            }
        }
    }

    // ── Connection callbacks ───────────────────────────────────────────────────

    override fun onConnectionStarted(url: String) { updateStatus(StreamStatus.CONNECTING) }

    /**
     * Status becomes RECORDING or LIVE by the record flag, then a coroutine moves the broadcast to
     * live. Delays total 2500 ms first plus up to 2000 ms after each of the five failed attempts,
     * so at most 12.5 s of waiting beyond the API calls.
     */
    override fun onConnectionSuccess() {
        Log.i(TAG, "Connected")
        updateStatus(if (isRecording) StreamStatus.RECORDING else StreamStatus.LIVE)

        // Transition the YouTube broadcast to 'live' status, retrying up to 5 times.
        CoroutineScope(Dispatchers.IO).launch {
            val auth = com.evromex.app.youtube.YouTubeAuthManager(applicationContext)
            val api = com.evromex.app.youtube.YouTubeApi(auth)

            // 1) Wait before the first transition attempt
            kotlinx.coroutines.delay(2500)

            // 2) If currentBroadcastId is null/empty (e.g. auto-start),
            // pick the first ready/testing/created broadcast from the channel
            var targetBroadcastId = currentBroadcastId
            // With no broadcast id, this takes the first listed broadcast whose status is ready,
            // testing or created, ignoring case. A failed listing finds none, so no transition is
            // attempted.
            if (targetBroadcastId.isNullOrEmpty()) {
                val broadcasts = runCatching { api.listBroadcasts() }.getOrDefault(emptyList())
                targetBroadcastId = broadcasts.firstOrNull {
                    it.status.equals("ready", ignoreCase = true) ||
                    it.status.equals("testing", ignoreCase = true) ||
                    it.status.equals("created", ignoreCase = true)
                }?.id
            }

            if (!targetBroadcastId.isNullOrEmpty()) {
                // Retry transition up to 5 times (2 seconds interval)
                var success = false
                var attempts = 0
                // The loop ends on the first true result; a false result and a throw both count as
                // an attempt and wait 2000 ms.
                while (!success && attempts < 5) {
                    attempts++
                    runCatching {
                        success = api.transitionToLive(targetBroadcastId)
                        if (success) {
                            Log.i(TAG, "YouTube broadcast $targetBroadcastId successfully transitioned to LIVE status on attempt $attempts!")
                        } else {
                            Log.w(TAG, "transitionToLive attempt $attempts returned false, retrying...")
                            kotlinx.coroutines.delay(2000)
                        }
                    }.onFailure { e ->
                        Log.e(TAG, "transitionToLive attempt $attempts failed", e)
                        kotlinx.coroutines.delay(2000)
                    }
                }
            }
        }

        // Show floating overlay control bubble window
        mainHandler.post {
            // Creates the bubble only if none exists, for example when it was never shown or was
            // cleared earlier.
            if (floatingControlOverlay == null) {
                val overlay = FloatingControlOverlay(this@StreamService, this@StreamService)
                overlay.show(currentBroadcastId)
                floatingControlOverlay = overlay
            }
        }
    }

    /**
     * Bitrate changes are only logged; nothing adapts the encoder here.
     */
    override fun onNewBitrate(bitrate: Long) { Log.d(TAG, "bitrate: $bitrate") }

    /**
     * Sets FAILED and shows the reason in a short toast; the stream object stays assigned.
     */
    override fun onConnectionFailed(reason: String) {
        Log.e(TAG, "Connection failed: $reason")
        updateStatus(StreamStatus.FAILED)
        mainHandler.post { android.widget.Toast.makeText(applicationContext, "Stream status: $reason", android.widget.Toast.LENGTH_SHORT).show() }
    }

    /**
     * A disconnect only sets IDLE; the service and stream stay alive until stopStreaming or
     * onDestroy.
     */
    override fun onDisconnect() { Log.i(TAG, "Disconnected"); updateStatus(StreamStatus.IDLE) }

    /**
     * Auth results are only logged and do not change the status.
     */
    override fun onAuthError() { Log.e(TAG, "Auth error") }

    override fun onAuthSuccess() { Log.i(TAG, "Auth success") }

    // ── Notification ─────────────────────────────────────────────────────────────

    private fun buildNotification(): Notification {
        // The title follows the status; IDLE and PREPARING share the connecting text, and PAUSED
        // uses a literal. The notification is ongoing only for LIVE, RECORDING and PAUSED.
        val channelId = "streaming"
        val text = when (streamStatus) {
            StreamStatus.CONNECTING -> getString(R.string.connecting)
            StreamStatus.LIVE -> getString(R.string.live)
            StreamStatus.PAUSED -> "PAUSED"
            StreamStatus.RECORDING -> getString(R.string.recording)
            StreamStatus.FAILED -> getString(R.string.network_error)
            else -> getString(R.string.connecting)
        }
        // Request codes 0 and 1 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes the extras with the latest URL and broadcast id; with no URL an empty string
        // is passed.
        val pi = PendingIntent.getActivity(
            this, 0,
            LiveActivity.newIntent(this, currentRtmpUrl ?: "", currentBroadcastId, null),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The stop action sends ACTION_STOP back through onStartCommand, which calls
        // stopStreaming.
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, StreamService::class.java).also { it.action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(text)
            .setContentText("AE Stream Droid active")
            .setSmallIcon(R.drawable.ic_stat_stream)
            .setContentIntent(pi)
            .setOngoing(streamStatus == StreamStatus.LIVE || streamStatus == StreamStatus.RECORDING || streamStatus == StreamStatus.PAUSED)
            .addAction(R.drawable.ic_stop, getString(R.string.stop_streaming), stopIntent)
            .build()
    }

    /**
     * Notifying with NOTIF_ID replaces the foreground notification in place with the rebuilt one.
     */
    private fun updateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification())
    }

    /**
     * INSTANCE is cleared first so callers stop reaching this service. Teardown sits in one
     * runCatching, so a throw skips the remaining steps without crashing the destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        INSTANCE = null
        floatingControlOverlay?.dismiss()
        floatingControlOverlay = null
        runCatching {
            // Detached first, so the projection's end does not run stopStreaming on this destroyed
            // service.
            projectionCallback?.let { mediaProjection?.unregisterCallback(it) }
            mediaProjection?.stop()
            genericStream?.let {
                if (it.isStreaming) it.stopStream()
                if (it.isRecording) it.stopRecord()
                it.release()
            }
        }
    }
}
