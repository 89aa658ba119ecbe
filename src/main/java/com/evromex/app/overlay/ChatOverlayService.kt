package com.evromex.app.overlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.evromex.app.R
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatOverlayService : Service() {

    private var overlayView: View? = null
    private lateinit var windowManager: WindowManager

    private var chatText: TextView? = null
    private var chatScroll: ScrollView? = null

    /**
     * serviceScope runs on Main and is cancelled through serviceJob in onDestroy.
     */
    private var serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val messagesList = mutableListOf<String>()

    private val demoUsers = listOf("GamerPro", "StreamFan", "Speedy", "Legend27", "GlitchFixer", "LiveWatcher")
    private val demoMessages = listOf(
        "GG! Nice stream!",
        "Chroma key looks clean now!",
        "Audio is working great in background!",
        "Is this 1080p?",
        "Subscribe to the channel guys!",
        "Wow, the overlay video didn't get stuck!",
        "Can you play next match?",
        "Awesome gameplay!",
        "Hello from the chat overlay!"
    )

    companion object {
        private const val CHANNEL_ID = "chat_overlay_channel"
        private const val NOTIFY_ID = 24118

        var INSTANCE: ChatOverlayService? = null
            private set
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel must exist before startForeground on O and later, and foreground status is
     * entered before any UI or polling starts.
     */
    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        createNotificationChannel()
        startForegroundCompat()
        showOverlay()
        startChatPolling()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sticky restarts recreate the service through onCreate, which rebuilds the overlay and
        // polling.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Live Chat Overlay",
                NotificationManager.IMPORTANCE_LOW
            )
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    private fun startForegroundCompat() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Live Chat Overlay")
            .setContentText("Displaying live chat on screen")
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceCompat.startForeground(
                this,
                NOTIFY_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFY_ID, notification)
        }
    }

    private fun showOverlay() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.view_chat_overlay, null)
        overlayView = view

        chatText = view.findViewById(R.id.chat_text)
        chatScroll = view.findViewById(R.id.chat_scroll)

        view.findViewById<ImageView>(R.id.close_chat).setOnClickListener {
            stopSelf()
        }

        // A 240x180 dp overlay that never takes focus, so keys and input stay with the app
        // underneath.
        val params = WindowManager.LayoutParams(
            dp(240),
            dp(180),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With TOP|END gravity, x is measured from the right screen edge and y from the top.
            gravity = Gravity.TOP or Gravity.END
            x = dp(16)
            y = dp(16)
        }

        view.setOnTouchListener(createDragTouchListener(params))

        windowManager.addView(view, params)
    }

    // Moves the overlay window along with the finger
    private fun createDragTouchListener(params: WindowManager.LayoutParams): View.OnTouchListener {
        return object : View.OnTouchListener {
            private var initX = 0f
            private var initY = 0f
            private var touchX = 0f
            private var touchY = 0f

            /**
             * DOWN records the window's start position and the finger's raw screen position; each
             * MOVE moves the window by the finger offset. With END gravity x counts from the right
             * edge, so a 30 px drag to the right takes x=44 px to x=14. Returning true on DOWN is
             * what keeps the MOVE events coming.
             */
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initX = params.x.toFloat()
                        initY = params.y.toFloat()
                        touchX = event.rawX
                        touchY = event.rawY
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.rawX - touchX
                        val deltaY = event.rawY - touchY
                        params.x = initX.toInt() - deltaX.toInt()
                        params.y = initY.toInt() + deltaY.toInt()
                        windowManager.updateViewLayout(view, params)
                        return true
                    }
                }
                return false
            }
        }
    }

    private fun startChatPolling() {
        serviceScope.launch {
            // Settings are read once per service start; later changes apply only after the service
            // is recreated.
            val prefs = getSharedPreferences("overlay", MODE_PRIVATE)
            val liveChatId = prefs.getString("live_chat_id", "")
            val apiKey = prefs.getString("youtube_api_key", "")

            while (isActive) {
                // Without a chat id and API key, demo messages are shown instead
                if (!liveChatId.isNullOrEmpty() && !apiKey.isNullOrEmpty()) {
                    fetchRealYouTubeChat(liveChatId, apiKey)
                } else {
                    simulateChat()
                }
                // One fetch or one demo message per 5-second cycle, until serviceJob is cancelled.
                delay(5000) // Check every 5 seconds
            }
        }
    }

    private suspend fun fetchRealYouTubeChat(liveChatId: String, apiKey: String) {
        withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val urlStr = "https://www.googleapis.com/youtube/v3/liveChatMessages?liveChatId=$liveChatId&part=snippet,authorDetails&key=$apiKey&maxResults=10"
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                // Any non-200 reply, like any exception below, shows one demo message instead.
                if (conn.responseCode == 200) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String? = reader.readLine()
                    while (line != null) {
                        response.append(line)
                        line = reader.readLine()
                    }
                    reader.close()

                    val root = JSONObject(response.toString())
                    val items = root.optJSONArray("items")
                    // A missing or empty items array leaves the current lines unchanged.
                    if (items != null && items.length() > 0) {
                        val newMessages = mutableListOf<String>()
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            val authorDetails = item.optJSONObject("authorDetails")
                            // optString yields an empty string for a missing key, so "Anonymous"
                            // appears only when authorDetails itself is absent.
                            val name = authorDetails?.optString("displayName") ?: "Anonymous"
                            val snippet = item.optJSONObject("snippet")
                            val msg = snippet?.optString("displayMessage") ?: ""
                            newMessages.add("$name: $msg")
                        }
                        // Views are touched only on the main thread, so results built on IO switch
                        // back before updating.
                        withContext(Dispatchers.Main) {
                            updateChat(newMessages)
                        }
                    }
                } else {
                    simulateChat()
                }
            } catch (e: Exception) {
                simulateChat()
            } finally {
                // Closes the connection and its reader on every outcome.
                conn?.disconnect()
            }
        }
    }

    private suspend fun simulateChat() {
        val user = demoUsers[Random.nextInt(demoUsers.size)]
        val msg = demoMessages[Random.nextInt(demoMessages.size)]
        withContext(Dispatchers.Main) {
            addMessage("$user: $msg")
        }
    }

    /**
     * Keeps at most 20 lines: adding the 21st drops the oldest at index 0.
     */
    private fun addMessage(msg: String) {
        messagesList.add(msg)
        if (messagesList.size > 20) {
            messagesList.removeAt(0)
        }
        updateChatUI()
    }

    /**
     * Replaces the whole history with the fetched batch rather than appending, so only the latest
     * page of up to 10 messages is shown.
     */
    private fun updateChat(newMsgs: List<String>) {
        messagesList.clear()
        messagesList.addAll(newMsgs)
        updateChatUI()
    }

    private fun updateChatUI() {
        val display = messagesList.joinToString("\n")
        chatText?.text = display
        // Posting defers the scroll until the TextView has laid out the new text, so fullScroll
        // reaches the real bottom.
        chatScroll?.post {
            chatScroll?.fullScroll(android.view.View.FOCUS_DOWN)
        }
    }

    /**
     * Converts dp to pixels, truncating, e.g. dp(240) at density 2.75 is 660.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        super.onDestroy()
        serviceJob.cancel()
        // removeView can throw if the view isn't attached; runCatching lets teardown finish.
        runCatching {
            if (overlayView != null) {
                windowManager.removeView(overlayView)
            }
        }
        overlayView = null
        // Clears the reference only if no newer instance has replaced it.
        if (INSTANCE === this) {
            INSTANCE = null
        }
    }
}
