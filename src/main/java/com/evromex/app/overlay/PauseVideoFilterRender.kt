/*
 * Plays the pause video with a MediaPlayer into a Surface backed by a SurfaceTexture, which feeds
 * an external OES texture created on the GL thread. The frame-available callback raises a flag,
 * and each drawFilter call latches the newest video frame and its transform before binding the
 * screen texture to unit 0 and the video to unit 1. The fragment shader then chooses per pixel
 * between the two. initGlFilter must run before drawFilter, and release tears down the player,
 * texture and surfaces.
 */
package com.evromex.app.overlay

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.GlUtil

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Filter that, while [isPaused] is true and a pause video URI was provided at
 * construction, replaces the frame fullscreen with the looping, muted pause video.
 * Otherwise the screen texture passes through unchanged.
 *
 * The MediaPlayer is created and prepared on the main looper.
 */
class PauseVideoFilterRender(
    private val context: Context,
    private val videoUri: Uri?,
) : BaseFilterRender() {

    /**
     * Read on every drawFilter call and sent as uIsPaused, so a change switches the output on the
     * next drawn frame without rebuilding the program or the player.
     */
    var isPaused: Boolean = false

    /**
     * Interleaved at five floats per vertex, so each vertex is 20 bytes. The corner order
     * (bottom-left, bottom-right, top-left, top-right) suits a triangle strip, and UVs from 0 to 1
     * cover the whole texture.
     */
    private val squareVertexDataFilter = floatArrayOf(
        // X, Y, Z, U, V
        -1f, -1f, 0f, 0f, 0f,
        1f, -1f, 0f, 1f, 0f,
        -1f, 1f, 0f, 0f, 1f,
        1f, 1f, 0f, 1f, 1f,
    )

    private val vertexShader = """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        uniform mat4 uMVPMatrix;
        varying vec2 vTextureCoord;
        
        void main() {
            gl_Position = uMVPMatrix * aPosition;
            vTextureCoord = aTextureCoord.xy;
        }
    """.trimIndent()

    // Passes the screen texture through unless paused with a pause video;
    // then samples the pause video through its SurfaceTexture transform.
    private val fragmentShader = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        
        varying vec2 vTextureCoord;
        uniform sampler2D uSampler;
        uniform samplerExternalOES uPauseVideo;
        uniform mat4 uPauseTransform;
        uniform bool uIsPaused;
        uniform bool uHasPauseVideo;
        
        void main() {
            vec4 screenColor = texture2D(uSampler, vTextureCoord);
            if (!uIsPaused || !uHasPauseVideo) {
                gl_FragColor = vec4(screenColor.rgb, 1.0);
                return;
            }
            vec2 pauseCoord = (uPauseTransform * vec4(vTextureCoord, 0.0, 1.0)).xy;
            vec4 pauseColor = texture2D(uPauseVideo, pauseCoord);
            gl_FragColor = vec4(pauseColor.rgb, 1.0);
        }
    """.trimIndent()

    /**
     * Client-side vertex arrays need a direct, native-order buffer: 20 floats × 4 bytes = 80
     * bytes.
     */
    private var squareVertex: FloatBuffer = ByteBuffer
        .allocateDirect(squareVertexDataFilter.size * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()

    /**
     * -1 until initGlFilter looks the locations up. If the shader compiler strips a uniform, its
     * location stays -1 and GL ignores glUniform calls to it.
     */
    private var program = -1
    private var aPosition = -1
    private var aTextureCoord = -1
    private var uMVPMatrix = -1
    private var uSampler = -1
    private var uPauseVideo = -1
    private var uPauseTransform = -1
    private var uIsPaused = -1
    private var uHasPauseVideo = -1

    private val mvp = FloatArray(16)
    /**
     * Identity until the first video frame is latched. After that it holds the SurfaceTexture
     * matrix that maps quad UVs into the decoder buffer.
     */
    private val pauseTransform = FloatArray(16)

    /**
     * An array because glGenTextures writes names into an int array.
     */
    private val pauseTexId = intArrayOf(-1)
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * hasFrame is set from the SurfaceTexture listener and cleared once the frame is latched.
     * hasPauseFrame stays true after the first latched frame.
     */
    private var hasFrame = false
    private var hasPauseFrame = false

    init {
        squareVertex.put(squareVertexDataFilter)
        squareVertex.position(0)
        Matrix.setIdentityM(mvp, 0)
        Matrix.setIdentityM(pauseTransform, 0)
    }

    override fun initGlFilter(context: Context) {
        program = GlUtil.createProgram(vertexShader, fragmentShader)
        aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        uSampler = GLES20.glGetUniformLocation(program, "uSampler")
        uPauseVideo = GLES20.glGetUniformLocation(program, "uPauseVideo")
        uPauseTransform = GLES20.glGetUniformLocation(program, "uPauseTransform")
        uIsPaused = GLES20.glGetUniformLocation(program, "uIsPaused")
        uHasPauseVideo = GLES20.glGetUniformLocation(program, "uHasPauseVideo")

        // Dedicated texture for the MediaPlayer to draw into.
        GLES20.glGenTextures(1, pauseTexId, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pauseTexId[0])
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        // Built on the GL thread, so updateTexImage in drawFilter attaches frames to this
        // context's texture.
        surfaceTexture = SurfaceTexture(pauseTexId[0]).apply {
            setOnFrameAvailableListener { hasFrame = true }
        }
        surface = Surface(surfaceTexture)

        // With no URI the texture and surface still exist but no player is made, so uHasPauseVideo
        // stays 0.
        val uri = videoUri ?: return
        // The player is created and prepared on the main looper, unless release() ran first.
        Handler(Looper.getMainLooper()).post {
            // A null surface here means release ran before this posted block did.
            val target = surface ?: return@post
            val player = MediaPlayer()
            try {
                mediaPlayer = player.apply {
                    setDataSource(context, uri)
                    isLooping = true
                    setVolume(0f, 0f)
                    setSurface(target)
                    // prepareAsync returns at once, and playback starts only from this callback.
                    // Looping keeps frames arriving indefinitely.
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            } catch (e: Exception) {
                // Pause-replacement degrades gracefully: with no frame uHasPauseVideo stays
                // false, so the fragment keeps passing through.
                Log.e("PauseVideoFilter", "Error preparing pause video MediaPlayer for $uri", e)
                player.release()
            }
        }
    }

    override fun drawFilter() {
        val st = surfaceTexture
        // Latches only when a new frame has arrived. If updateTexImage throws, hasFrame stays
        // true, so the next draw retries and the last good frame is kept.
        if (st != null && hasFrame) {
            try {
                st.updateTexImage()
                st.getTransformMatrix(pauseTransform)
                hasPauseFrame = true
                hasFrame = false
            } catch (_: Exception) {}
        }
        GLES20.glUseProgram(program)

        // Vertices
        squareVertex.position(0)
        // A stride of 20 bytes steps over whole vertices. position(3) below offsets the same
        // buffer to the U,V pair.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, squareVertex)
        GLES20.glEnableVertexAttribArray(aPosition)

        // Texture coords
        squareVertex.position(3)
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 20, squareVertex)
        GLES20.glEnableVertexAttribArray(aTextureCoord)

        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(uPauseTransform, 1, false, pauseTransform, 0)
        GLES20.glUniform1i(uIsPaused, if (isPaused) 1 else 0)
        // Set once the player has delivered a frame; until then the screen passes through.
        GLES20.glUniform1i(uHasPauseVideo, if (mediaPlayer != null && hasPauseFrame) 1 else 0)

        // Screen texture
        GLES20.glUniform1i(uSampler, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // previousTexId comes from the base class and is sampled as uSampler.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId)

        // Pause video (external OES)
        GLES20.glUniform1i(uPauseVideo, 1)
        // Unit 1 matches the value given to uPauseVideo above. An external OES sampler needs the
        // GL_TEXTURE_EXTERNAL_OES target, not GL_TEXTURE_2D.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pauseTexId[0])
    }

    override fun disableResources() {
        // Disables the two attribute arrays that drawFilter enabled.
        GlUtil.disableResources(aTextureCoord, aPosition)
    }

    /**
     * The player is released before the SurfaceTexture and Surface it writes into. Nulling surface
     * makes a still-pending main-looper post return without creating a player.
     */
    override fun release() {
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteTextures(1, pauseTexId, 0)
        mediaPlayer?.release(); mediaPlayer = null
        surfaceTexture?.release(); surfaceTexture = null
        surface?.release(); surface = null
    }
}
