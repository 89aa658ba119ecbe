package com.evromex.app.overlay

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.Surface
import com.pedro.encoder.utils.gl.GlUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Home's preview of the overlay video: plays it muted and looping and draws it with the chroma
 * key applied (keyed-out green drawn black), with the same threshold as VideoOverlayFilterRender,
 * so the user sees what the key cuts out.
 */
class ChromaKeyPreviewGLView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : GLSurfaceView(context, attrs), GLSurfaceView.Renderer {

    private val vertexShader = """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        uniform mat4 uTransform;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = (uTransform * aTextureCoord).xy;
        }
    """.trimIndent()

    private val fragmentShader = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform samplerExternalOES uVideo;
        uniform float uSensitive;
        uniform bool uChromaKey;
        void main() {
            vec4 color = texture2D(uVideo, vTextureCoord);
            if (uChromaKey) {
                float threshold = 0.20 + (uSensitive * 0.15);
                float isGreen = smoothstep(threshold, threshold + 0.08, color.g - max(color.r, color.b));
                color.rgb = mix(color.rgb, vec3(0.0), isGreen);
            }
            gl_FragColor = vec4(color.rgb, 1.0);
        }
    """.trimIndent()

    // X, Y, U, V per vertex.
    private val vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f))

    private var video: Uri? = null
    @Volatile private var chromaKey = true
    @Volatile private var sensitivity = 0.5f

    private var program = 0
    private val textureId = IntArray(1)
    private val transform = FloatArray(16)
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    @Volatile private var frameAvailable = false

    init {
        android.opengl.Matrix.setIdentityM(transform, 0)
        setEGLContextClientVersion(2)
        setRenderer(this)
    }

    /** Plays [video] (none: nothing to show) with the key on or off at [sensitivity] 0..1. */
    fun setPreview(video: Uri?, chromaKey: Boolean, sensitivity: Float) {
        this.chromaKey = chromaKey
        this.sensitivity = sensitivity
        if (video != this.video) {
            this.video = video
            startPlayer()
        }
    }

    fun release() {
        player?.release()
        player = null
    }

    // Main thread; needs the surface that onSurfaceCreated makes.
    private fun startPlayer() {
        release()
        val uri = video ?: return
        val target = surface ?: return
        val mp = MediaPlayer()
        player = runCatching {
            mp.apply {
                setDataSource(context, uri)
                isLooping = true
                setVolume(0f, 0f)
                setSurface(target)
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }.onFailure { mp.release() }.getOrNull()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = GlUtil.createProgram(vertexShader, fragmentShader)
        GLES20.glGenTextures(1, textureId, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        val texture = SurfaceTexture(textureId[0]).apply { setOnFrameAvailableListener { frameAvailable = true } }
        surfaceTexture = texture
        surface = Surface(texture)
        post { startPlayer() }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val texture = surfaceTexture ?: return
        if (frameAvailable) {
            frameAvailable = false
            texture.updateTexImage()
            texture.getTransformMatrix(transform)
        }
        if (player == null) return
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        vertices.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(position)
        vertices.position(2)
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(coord)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTransform"), 1, false, transform, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSensitive"), sensitivity)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uChromaKey"), if (chromaKey) 1 else 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0])
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uVideo"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlUtil.disableResources(position, coord)
    }
}
