/*
 * Shows a draggable, semi-transparent chat panel as a system overlay window and fills it with
 * YouTube live chat messages fetched every four seconds. show builds the view on the main thread,
 * sizes it from the saved "overlay" preferences, adds it to the WindowManager and only then starts
 * polling. The polling coroutine runs on the IO dispatcher and switches to the main thread to
 * append to chatMessages, which the inner adapter reads directly. setAlpha and setHeightScale
 * change the live window, while dismiss cancels polling and removes the view.
 */
package com.evromex.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evromex.app.R
import com.evromex.app.youtube.ChatMessage
import com.evromex.app.youtube.YouTubeApi
import com.evromex.app.youtube.YouTubeAuthManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FloatingChatOverlay(private val context: Context) {
    companion object {
        private const val TAG = "FloatingChatOverlay"
    }

    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var chatRoot: View? = null
    private var chatParams: WindowManager.LayoutParams? = null
    /**
     * Blocks a second addView while the panel is up, and keeps the poll loop running while true.
     */
    private var isShowing = false
    /**
     * All view and chatMessages changes go through this handler so they happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Backing list for the adapter. In this class it is only changed on the main thread, and
     * dismiss never clears it, so a later show lists the earlier messages again.
     */
    val chatMessages = mutableListOf<ChatMessage>()
    private var adapter: ChatAdapter? = null
    private var pollJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Twelve author colours, picked by a hash of the author name in onBindViewHolder.
     */
    private val colors = arrayOf(
        "#FF5252", "#FF4081", "#E040FB", "#7C4DFF", "#536DFE",
        "#448AFF", "#1DE9B6", "#69F0AE", "#B2FF59", "#EEFF41",
        "#FFD740", "#FFAB40"
    )

    /**
     * Work is posted to the main thread. A null liveChatId makes the poller look for an active
     * broadcast itself.
     */
    fun show(liveChatId: String? = null) {
        mainHandler.post {
            try {
                // return@post leaves only the posted block, so a missing overlay permission or a
                // visible panel makes show silently do nothing.
                if (!Settings.canDrawOverlays(context) || isShowing) return@post

                val themed = ContextThemeWrapper(context, R.style.Theme_EvroMex)
                val inflater = LayoutInflater.from(themed)
                val view = inflater.inflate(R.layout.view_floating_chat_overlay, null)
                chatRoot = view

                val listView = view.findViewById<RecyclerView>(R.id.recycler_live_chat)
                adapter = ChatAdapter()
                val layoutManager = LinearLayoutManager(context)
                // Anchors content to the bottom so new messages appear at the lower edge, as in a
                // chat.
                layoutManager.stackFromEnd = true
                listView.layoutManager = layoutManager
                listView.adapter = adapter

                // Customize Alpha from settings
                val prefs = context.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                val savedAlpha = prefs.getInt("chat_alpha", 85)
                // The stored value is a percentage, e.g. the default 85 gives alpha 0.85.
                view.alpha = savedAlpha / 100f

                // Customize Height Scale based on saved ratio
                val savedHeightPercent = prefs.getInt("overlay_height_scale", 100)
                val density = context.resources.displayMetrics.density
                // Height scales a 180dp base, e.g. 150 gives 270dp, which is 540px at density 2.
                val baseHeightDp = 180f * (savedHeightPercent / 100f)
                val initialHeight = (baseHeightDp * density).toInt()

                // TYPE_APPLICATION_OVERLAY needs the draw-over permission checked above.
                // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
                val params = WindowManager.LayoutParams(
                    (260 * density).toInt(), // default width 260dp
                    initialHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )
                // TOP|START makes x and y offsets from the top-left corner, so drag deltas can be
                // added to them directly.
                params.gravity = Gravity.TOP or Gravity.START
                params.x = (16 * density).toInt()
                params.y = (280 * density).toInt()
                chatParams = params

                // Quick drag on header
                val headerDrag = view.findViewById<View>(R.id.chat_header_drag)
                headerDrag.setOnTouchListener(object : View.OnTouchListener {
                    private var downX = 0f
                    private var downY = 0f
                    private var initialX = 0
                    private var initialY = 0

                    override fun onTouch(v: View, e: MotionEvent): Boolean {
                        when (e.action) {
                            MotionEvent.ACTION_DOWN -> {
                                // Records the window and finger positions at touch-down, so each
                                // move is measured from that point instead of piling up small
                                // steps.
                                initialX = params.x
                                initialY = params.y
                                downX = e.rawX
                                downY = e.rawY
                                return true
                            }
                            MotionEvent.ACTION_MOVE -> {
                                // E.g. down at rawX 100 with x 32, then moving to rawX 160, gives
                                // x = 32 + 60 = 92.
                                val dx = (e.rawX - downX).toInt()
                                val dy = (e.rawY - downY).toInt()
                                params.x = initialX + dx
                                params.y = initialY + dy
                                try {
                                    windowManager.updateViewLayout(view, params)
                                } catch (t: Throwable) {}
                                return true
                            }
                        }
                        // Returning false for UP and other actions leaves them unhandled.
                        return false
                    }
                })

                // If addView throws, the catch below logs it, isShowing stays false and polling
                // never starts.
                windowManager.addView(view, params)
                isShowing = true
                Log.i(TAG, "FloatingChatOverlay shown successfully")

                // Start pulling chat
                startChatPolling(liveChatId)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed showing FloatingChatOverlay", t)
            }
        }
    }

    /**
     * Clamps to 0.15..1.0, e.g. 0.05 becomes 0.15. The value only affects the current view and is
     * not written to preferences.
     */
    fun setAlpha(alphaValue: Float) {
        mainHandler.post {
            chatRoot?.alpha = alphaValue.coerceIn(0.15f, 1.0f)
        }
    }

    /**
     * Takes a fraction of the 180dp base, unlike show, which reads a percentage. E.g. 3.0 is
     * clamped to 2.0, giving 360dp. Does nothing when no panel is shown.
     */
    fun setHeightScale(scale: Float) {
        mainHandler.post {
            val v = chatRoot ?: return@post
            val lp = chatParams ?: return@post
            val density = context.resources.displayMetrics.density
            val baseHeightPx = (180 * density).toInt()
            lp.height = (baseHeightPx * scale.coerceIn(0.4f, 2.0f)).toInt()
            try {
                windowManager.updateViewLayout(v, lp)
            } catch (t: Throwable) {}
        }
    }

    private fun startChatPolling(initialChatId: String?) {
        // Cancelling the previous job first keeps a single poll loop per overlay.
        pollJob?.cancel()
        pollJob = scope.launch {
            val auth = YouTubeAuthManager(context)
            val accessToken = auth.validAccessTokenSync()
            // With no token, posts one notice and ends without polling.
            if (accessToken.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    addSystemMessage("System", "YouTube Live Chat ready. Sign in in Settings for live viewer comments.")
                }
                return@launch
            }

            val api = YouTubeApi(auth)
            var currentLiveChatId: String? = initialChatId
            var nextPageToken: String? = null

            // If no chat id given, dynamically resolve active broadcast chat id
            if (currentLiveChatId.isNullOrEmpty()) {
                try {
                    val broadcasts = api.listBroadcasts()
                    // Takes the first broadcast that has a non-empty chat id.
                    val active = broadcasts.firstOrNull { !it.liveChatId.isNullOrEmpty() }
                    currentLiveChatId = active?.liveChatId
                } catch (_: Throwable) {}
            }

            // With no chat id yet, the loop below keeps retrying discovery on each tick.
            if (currentLiveChatId.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    addSystemMessage("System", "Live Chat connected. Waiting for live stream comments...")
                }
            }

            // Ends when dismiss sets isShowing to false or cancels the job. Cancellation takes
            // effect at delay or withContext.
            while (isShowing) {
                if (!currentLiveChatId.isNullOrEmpty()) {
                    try {
                        val response = api.fetchLiveChatMessages(currentLiveChatId, nextPageToken)
                        if (response != null) {
                            // The token from each response is passed to the next fetch.
                            nextPageToken = response.nextPageToken
                            if (response.messages.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    // Avoid duplicates by Id
                                    response.messages.forEach { msg ->
                                        if (chatMessages.none { it.id == msg.id }) {
                                            chatMessages.add(msg)
                                            adapter?.notifyItemInserted(chatMessages.size - 1)
                                        }
                                    }
                                }
                            }
                        }
                    } catch (t: Throwable) {}
                } else {
                    // Refresh and discover live chat ID current broadcast
                    try {
                        val broadcasts = api.listBroadcasts()
                        currentLiveChatId = broadcasts.firstOrNull { !it.liveChatId.isNullOrEmpty() }?.liveChatId
                    } catch (_: Throwable) {}
                }
                // Both branches wait four seconds. Their errors are swallowed, so a failed request
                // simply retries on the next tick.
                delay(4000) // 4-second interval
            }
        }
    }

    /**
     * The id is the current time in milliseconds, so two notices posted in the same millisecond
     * share an id.
     */
    fun addSystemMessage(author: String, text: String) {
        mainHandler.post {
            val msg = ChatMessage(
                System.currentTimeMillis().toString(),
                author,
                "",
                text,
                ""
            )
            chatMessages.add(msg)
            adapter?.notifyItemInserted(chatMessages.size - 1)
        }
    }

    /**
     * The job is cancelled at once on the caller's thread. Removing the view is posted to the main
     * thread, and chatRoot is cleared even when removeView fails.
     */
    fun dismiss() {
        pollJob?.cancel()
        pollJob = null
        mainHandler.post {
            if (isShowing && chatRoot != null) {
                try {
                    windowManager.removeView(chatRoot)
                } catch (t: Throwable) {}
            }
            chatRoot = null
            isShowing = false
        }
    }


    /**
     * Being inner lets the adapter read the outer chatMessages and colors directly, so any list
     * change must be followed by a notify call.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {
        inner class ChatViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val author: TextView = view.findViewById(R.id.txt_chat_author)
            val message: TextView = view.findViewById(R.id.txt_chat_message)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_live_chat_message, parent, false)
            return ChatViewHolder(v)
        }

        override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
            val m = chatMessages[position]
            holder.author.text = "${m.authorName}:"
            holder.message.text = m.message

            // Assign varying colors based on hashcode of author name
            val index = Math.abs(m.authorName.hashCode()) % colors.size
            holder.author.setTextColor(Color.parseColor(colors[index]))
        }

        override fun getItemCount() = chatMessages.size
    }
}
