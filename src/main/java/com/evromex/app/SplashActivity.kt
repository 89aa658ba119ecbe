package com.evromex.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.evromex.app.admin.ActivationStore
import com.evromex.app.data.Prefs
import com.evromex.app.streaming.StreamService

/**
 * The launcher activity. Plays the `splash_intro` raw video once and then
 * proceeds to either LoginActivity (if not activated) or MainActivity
 * (if activated).
 *
 *  - Full screen (immersive sticky)
 *  - Play-once intro
 *  - Expiry-aware activation check
 *  - Resumes LiveActivity if the stream service is running
 */
class SplashActivity : AppCompatActivity() {

    private var isProceeding = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the stream is already running, skip the splash and go
        // straight to LiveActivity
        if (StreamService.isRunning()) {
            resumeToLiveActivity()
            return
        }

        makeFullScreen()
        setContentView(R.layout.activity_splash)

        val splashVideo = findViewById<VideoView>(R.id.video_splash)

        if (splashVideo != null) {
            // Play-once listener: proceed immediately on completion
            splashVideo.setOnCompletionListener {
                Log.i("SplashActivity", "Video intro complete")
                mainHandler.post { proceedToNextScreen() }
            }

            // Fail-safe error listener: proceed immediately on fail
            splashVideo.setOnErrorListener { _, what, extra ->
                Log.w("SplashActivity", "Video error: what=$what, extra=$extra")
                mainHandler.post { proceedToNextScreen() }
                true // consume the error
            }

            // Start playback once the video is prepared
            splashVideo.setOnPreparedListener { mp ->
                try {
                    mp.isLooping = false
                    mp.setVolume(1f, 1f)
                    splashVideo.start()
                } catch (t: Throwable) {
                    Log.e("SplashActivity", "Error starting VideoView", t)
                    mainHandler.post { proceedToNextScreen() }
                }
            }

            // Point the view at the bundled raw resource
            try {
                val videoUri = Uri.parse("android.resource://${packageName}/${R.raw.splash_intro}")
                splashVideo.setVideoURI(videoUri)
            } catch (t: Throwable) {
                Log.e("SplashActivity", "Error setting VideoURI", t)
                mainHandler.post { proceedToNextScreen() }
            }
        } else {
            // Edge case: video view missing
            mainHandler.post { proceedToNextScreen() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If a stream is running, resume it
        if (StreamService.isRunning()) {
            resumeToLiveActivity()
        }
    }

    /**
     * If the streaming service is alive, skip splash entirely and launch
     * LiveActivity directly so the user sees their live session.
     */
    private fun resumeToLiveActivity() {
        Log.i("SplashActivity", "Stream is running — resuming LiveActivity")
        val p = Prefs.get(applicationContext)
        val keyStr = p.manualStreamKey?.trim().orEmpty()
        val serverUrl = if (keyStr.isNotEmpty()) "rtmp://a.rtmp.youtube.com/live2/$keyStr" else ""
        try {
            val liveIntent = LiveActivity.newIntent(this, serverUrl, null, null).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(liveIntent)
        } catch (t: Throwable) {
            // Launch failures are ignored; the splash finishes either way
        }
        finish()
    }

    /**
     * Configures the activity into full-screen immersive mode.
     */
    private fun makeFullScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = window.insetsController
                controller?.hide(
                    WindowInsets.Type.statusBars() or
                    WindowInsets.Type.navigationBars()
                )
                controller?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
            }
        } catch (t: Throwable) {
            // Safely ignore window/decor inset visibility exceptions
        }
    }

    private fun proceedToNextScreen() {
        if (isProceeding || isFinishing || isDestroyed) return
        isProceeding = true

        // If stream is running when splash finishes, resume live
        if (StreamService.isRunning()) {
            val p = Prefs.get(applicationContext)
            val serverUrl = p.manualStreamKey?.trim()?.takeIf { it.isNotEmpty() }?.let { "rtmp://a.rtmp.youtube.com/live2/$it" } ?: ""
            try {
                val liveIntent = LiveActivity.newIntent(this, serverUrl, null, null).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(liveIntent)
            } catch (t: Throwable) {
                Log.e("SplashActivity", "Failed to resume LiveActivity", t)
            }
            finish()
            return
        }

        val activation = try { ActivationStore(this).isActivated() } catch (_: Throwable) { false }
        val targetClass = if (activation) MainActivity::class.java else LoginActivity::class.java

        // Transition to the next activity; failures are logged
        try {
            val nextIntent = Intent(this, targetClass).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(nextIntent)
        } catch (t: Throwable) {
            Log.e("SplashActivity", "Failed to start next activity", t)
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drop any pending callbacks
        mainHandler.removeCallbacksAndMessages(null)
    }
}
