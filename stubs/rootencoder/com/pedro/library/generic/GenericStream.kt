// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
// It encodes nothing: a stream is a real TCP connection to the RTMP server, a recording a real file.
package com.pedro.library.generic

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.ScreenSource
import com.pedro.library.view.OpenGlView
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class GenericStream(
    val context: Context,
    private val connectChecker: ConnectChecker,
    val videoSource: ScreenSource,
    val audioSource: AudioSource,
) {
    /** The render chain's settings: the active filter and forced rendering. */
    class GlInterface {
        var filter: BaseFilterRender? = null
            private set
        var forceRender = false
            private set
        var forceRenderFps = 0
            private set

        fun setFilter(filter: BaseFilterRender) {
            this.filter = filter
        }

        fun setForceRender(enabled: Boolean, fps: Int) {
            forceRender = enabled
            forceRenderFps = fps
        }
    }

    enum class RecordStatus { STARTED, STOPPED }

    fun interface RecordListener {
        fun onStatusChange(status: RecordStatus)
    }

    val glInterface = GlInterface()

    @Volatile var isStreaming = false
        private set
    @Volatile var isRecording = false
        private set
    var previewView: OpenGlView? = null
        private set

    /** width, height, bitrate, fps, rotation of the last successful prepareVideo. */
    var videoSettings: List<Int>? = null
        private set

    private var socket: Socket? = null
    private var recordOut: FileOutputStream? = null
    private var recordListener: RecordListener? = null

    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int = 30, rotation: Int = 0): Boolean {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0 || rotation % 90 != 0) return false
        videoSettings = listOf(width, height, bitrate, fps, rotation)
        return true
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
        return sampleRate > 0 && bitrate > 0
    }

    fun startPreview(view: OpenGlView) {
        previewView = view
    }

    fun stopPreview() {
        previewView = null
    }

    /** Reports the start at once, then connects on its own thread and reports the outcome. */
    fun startStream(url: String) {
        connectChecker.onConnectionStarted(url)
        thread(name = "rtmp-connect") {
            try {
                val uri = URI(url)
                if (uri.scheme?.lowercase()?.startsWith("rtmp") != true || uri.host.isNullOrEmpty()) {
                    throw IllegalArgumentException("Invalid RTMP URL: $url")
                }
                val s = Socket()
                // Success is reported once the TCP connection opens. No RTMP handshake, publish or
                // authentication follows, so onAuthSuccess, onAuthError and onNewBitrate are never
                // called, while RootEncoder reports success only after its RTMP handshake with the
                // server.
                s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else DEFAULT_PORT), CONNECT_TIMEOUT_MS)
                socket = s
                isStreaming = true
                connectChecker.onConnectionSuccess()
            } catch (e: Exception) {
                connectChecker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun stopStream() {
        runCatching { socket?.close() }
        socket = null
        isStreaming = false
        connectChecker.onDisconnect()
    }

    fun startRecord(path: String, listener: RecordListener) {
        val file = File(path)
        file.parentFile?.mkdirs()
        // The file is created but nothing is written to it, so a recording stays empty, unlike
        // RootEncoder, which writes the encoded media.
        recordOut = FileOutputStream(file)
        recordListener = listener
        isRecording = true
        listener.onStatusChange(RecordStatus.STARTED)
    }

    fun stopRecord() {
        runCatching { recordOut?.close() }
        recordOut = null
        isRecording = false
        recordListener?.onStatusChange(RecordStatus.STOPPED)
        recordListener = null
    }

    fun release() {
        if (isStreaming) stopStream()
        if (isRecording) stopRecord()
        stopPreview()
    }

    companion object {
        private const val DEFAULT_PORT = 1935
        private const val CONNECT_TIMEOUT_MS = 5_000
    }
}
