/*
 * Shows live-stream status and forwards the user's controls to the running StreamService
 * singleton, which owns the stream itself. The extras from newIntent supply the RTMP URL and
 * optional YouTube ids. onResume registers this activity as the service's status listener, and
 * each onStatus callback redraws the status text and buttons on the UI thread. The first LIVE
 * status with a broadcast id asks the YouTube API to switch that broadcast to live. Stopping goes
 * through a confirmation dialog, then stops the stream, marks the broadcast complete, stops the
 * service and closes the screen.
 */
package com.evromex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evromex.app.databinding.ActivityLiveBinding
import com.evromex.app.streaming.StreamService
import com.evromex.app.youtube.YouTubeApi
import com.evromex.app.youtube.YouTubeAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen shown while live-streaming.
 *
 * The actual streaming session lives in StreamService, so this activity only
 * displays status and provides stop, pause and record controls. On resume it
 * reattaches to the running service.
 */
class LiveActivity : AppCompatActivity(), StreamService.StreamStatusListener {

    companion object {
        private const val EXTRA_RTMP = "rtmp"
        private const val EXTRA_BROADCAST = "broadcast"
        private const val EXTRA_STREAM = "stream"

        /**
         * Builds the launch intent. If broadcastId is null, both YouTube transition calls are
         * skipped and only the RTMP stream is stopped.
         */
        fun newIntent(
            context: Context,
            rtmpUrl: String,
            broadcastId: String?,
            streamId: String?,
        ): Intent = Intent(context, LiveActivity::class.java)
            .putExtra(EXTRA_RTMP, rtmpUrl)
            .putExtra(EXTRA_BROADCAST, broadcastId)
            .putExtra(EXTRA_STREAM, streamId)
    }

    private lateinit var binding: ActivityLiveBinding
    private var rtmpUrl: String? = null
    private var broadcastId: String? = null
    private var streamId: String? = null
    /**
     * Set on the first LIVE status that has a broadcast id. It is kept only in this instance's
     * memory.
     */
    private var hasTransitionedToLive: Boolean = false
    /**
     * Guards finishStreaming so that a second confirmation cannot start another stop sequence.
     */
    private var finishing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Allow screenshots and screen capture of this window
        runCatching {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        binding = ActivityLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)

        rtmpUrl = intent.getStringExtra(EXTRA_RTMP)
        broadcastId = intent.getStringExtra(EXTRA_BROADCAST)
        streamId = intent.getStringExtra(EXTRA_STREAM)

        binding.btnStop.setOnClickListener { confirmStop() }
        binding.btnPause.setOnClickListener {
            StreamService.INSTANCE?.togglePause()
                    }
        binding.btnRecord.setOnClickListener {
            StreamService.INSTANCE?.toggleRecording()
        }

        // If no service is running, this does nothing, and any failure while attaching the preview
        // is swallowed so the screen still opens.
        runCatching {
            val svc = StreamService.INSTANCE ?: return@runCatching
            // Reattach camera preview on activity recreation / fresh launch
            if (svc.genericStream != null)
                svc.genericStream?.startPreview(binding.openglView)
        }
    }
    override fun onResume() {
        super.onResume()
        // Registering here, rather than in onCreate, reattaches the listener every time the screen
        // comes back to the foreground.
        StreamService.INSTANCE?.setListener(this)
        refreshUi()
    }

    override fun onDestroy() {
        super.onDestroy()
        runCatching {
            StreamService.INSTANCE?.genericStream?.stopPreview()
        }
        // On a configuration change the recreated activity registers itself again in onResume. The
        // listener is cleared only on a real destroy, so the service stops calling a finished
        // screen.
        if (!isChangingConfigurations) {
            StreamService.INSTANCE?.setListener(null)
        }
    }

    override fun onBackPressed() {
        // While the service runs, Back opens the stop confirmation instead of leaving the stream
        // running behind a closed screen.
        if (StreamService.isRunning()) {
            confirmStop()
        } else {
            super.onBackPressed()
        }
    }

    // ---- StreamService.StreamStatusListener ----

    override fun onStatus(status: StreamService.StreamStatus) {
        // Views are updated on the main thread.
        runOnUiThread {
            when (status) {
                StreamService.StreamStatus.LIVE -> {
                    binding.textStatus.text = getString(R.string.live)
                    binding.textStatus.setTextColor(ContextCompat.getColor(this, R.color.live_red))
                    binding.btnStop.text = getString(R.string.stop_streaming)
                    binding.btnPause.text = "Pause stream"
                    binding.btnPause.setIconResource(R.drawable.ic_pause)

                    val bid = broadcastId
                    // Example: the sequence LIVE, PAUSED, LIVE calls transitionToLive once,
                    // because the second LIVE finds the flag already set. A failed call is
                    // swallowed by runCatching, and because the flag stays true the call is not
                    // retried.
                    if (bid != null && !hasTransitionedToLive) {
                        hasTransitionedToLive = true
                        lifecycleScope.launch(Dispatchers.IO) {
                            runCatching {
                                val api = YouTubeApi(YouTubeAuthManager(this@LiveActivity))
                                api.transitionToLive(bid)
                            }
                        }
                    }
                }
                StreamService.StreamStatus.PAUSED -> {
                    binding.textStatus.text = "PAUSED"
                    binding.textStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
                    binding.btnPause.text = "Resume stream"
                    binding.btnPause.setIconResource(R.drawable.ic_play)
                }
                StreamService.StreamStatus.CONNECTING,
                StreamService.StreamStatus.PREPARING -> {
                    binding.textStatus.text = getString(R.string.connecting)
                    binding.textStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
                }
                StreamService.StreamStatus.RECORDING -> {
                    binding.textStatus.text = getString(R.string.recording)
                    binding.textStatus.setTextColor(ContextCompat.getColor(this, R.color.green))
                }
                StreamService.StreamStatus.FAILED -> {
                    binding.textStatus.text = getString(R.string.network_error)
                    binding.textStatus.setTextColor(ContextCompat.getColor(this, R.color.live_red))
                }
                else -> binding.textStatus.text = ""
            }
            // The record label follows the service's isRecording value, not the status value, and
            // is refreshed on every status. If there is no service, the label reads start
            // recording.
            binding.btnRecord.text = if (StreamService.INSTANCE?.isRecording == true)
                getString(R.string.stop_recording) else getString(R.string.start_recording)
        }
    }

    /**
     * Only re-registers the listener. The views change on the next onStatus callback.
     */
    private fun refreshUi() {
        val svc = StreamService.INSTANCE
        svc?.setListener(this)
    }

    private fun confirmStop() {
        AlertDialog.Builder(this)
            .setTitle(R.string.stop_streaming)
            .setMessage(R.string.streaming_in_progress)
            .setPositiveButton(R.string.stop_streaming) { _, _ -> finishStreaming() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun finishStreaming() {
        if (finishing) return
        finishing = true
        binding.btnStop.isEnabled = false
        binding.btnStop.text = "Stopping…"
        binding.textStatus.text = "Stopping stream…"
        val svc = StreamService.INSTANCE
        // The listener is cleared before stopping so that status callbacks during teardown cannot
        // overwrite the Stopping text.
        svc?.setListener(null)
        lifecycleScope.launch {
            // Both steps run off the main thread, and each is wrapped in runCatching, so a failure
            // in either still lets the screen close. The stream is stopped before the broadcast is
            // marked complete.
            withContext(Dispatchers.IO) {
                runCatching { svc?.stopStreaming() }
                val bid = broadcastId
                if (bid != null) {
                    runCatching {
                        val api = YouTubeApi(YouTubeAuthManager(this@LiveActivity))
                        api.transition(bid, "complete")
                    }
                }
            }
            // This runs on lifecycleScope's main dispatcher after withContext returns, so the
            // Toast and finish happen on the UI thread.
            stopServiceAndFinish()
        }
    }

    private fun stopServiceAndFinish() {
        // The stop request is sent only when a service instance exists.
        if (StreamService.INSTANCE != null) {
            stopService(Intent(this, StreamService::class.java))
        }
        Toast.makeText(this, "Stream stopped", Toast.LENGTH_SHORT).show()
        finish()
    }
}
