/*
 * Composites a looping, muted overlay video over the incoming frame with a chroma key: where the
 * overlay is strongly green, the incoming frame shows through, scaled into the bounding box of the
 * video's green area. initGlFilter compiles the shaders and creates an external texture wrapped in
 * a SurfaceTexture and Surface. It then posts MediaPlayer setup to the main looper and starts a
 * background scan of one video frame for that green box. Each drawFilter latches the newest video
 * frame, uploads uniforms and draws a full-screen quad. release frees the GL objects, player and
 * surfaces.
 */
package com.evromex.app.overlay

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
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
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * When video is null, hasOverlay starts false and neither a player nor a green scan is started, so
 * the shader passes the incoming frame through unchanged.
 */
class VideoOverlayFilterRender(
    private val context: Context,
    private val video: Uri?
) : BaseFilterRender() {

    private val vertexShader: String = """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        uniform mat4 uMVPMatrix;
        varying vec2 vTextureCoord;

        void main() {
            gl_Position = uMVPMatrix * aPosition;
            vTextureCoord = aTextureCoord.xy;
        }
    """.trimIndent()

    /**
     * Worked example with uSensitive 0.5: threshold = 0.20 + 0.075 = 0.275, and the ramp ends at
     * 0.355. An overlay pixel (0.2, 0.8, 0.3) gives greenDiff 0.5, so isGreen is 1 and the screen
     * shows. A greenDiff of 0.3 blends partly. With uGreenRect (0.25, 0.25, 0.75, 0.75),
     * vTextureCoord 0.5 maps to (0.5 - 0.25) / 0.5 = 0.5, the centre of the screen texture.
     */
    private val fragmentShader: String = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;

        varying vec2 vTextureCoord;
        uniform sampler2D uSampler;
        uniform samplerExternalOES uOverlay;
        uniform mat4 uOverlayTransform;
        uniform float uSensitive;
        uniform bool uHasOverlay;
        uniform vec4 uGreenRect; // x: left, y: bottom, z: right, w: top

        void main() {
            if (!uHasOverlay) {
                vec4 screenColor = texture2D(uSampler, vTextureCoord);
                gl_FragColor = vec4(screenColor.rgb, 1.0);
                return;
            }
            
            vec2 overlayCoord = (uOverlayTransform * vec4(vTextureCoord, 0.0, 1.0)).xy;
            vec4 overlayColor = texture2D(uOverlay, overlayCoord);

            // === PURE CHROMA KEY — Green Screen Only ===
            float maxRB = max(overlayColor.r, overlayColor.b);
            float greenDiff = overlayColor.g - maxRB;

            float threshold = 0.20 + (uSensitive * 0.15);
            float edgeWidth  = 0.08;
            float isGreen = smoothstep(threshold, threshold + edgeWidth, greenDiff);

            // Scale and map screen capture to fit exactly inside the detected green rectangle
            vec2 scaledCoord = (vTextureCoord - uGreenRect.xy) / (uGreenRect.zw - uGreenRect.xy);
            scaledCoord = clamp(scaledCoord, 0.0, 1.0);
            vec4 screenColor = texture2D(uSampler, scaledCoord);

            // Screen capture shows ONLY inside the green zone. Everything else = overlay.
            vec3 finalColor = mix(overlayColor.rgb, screenColor.rgb, isGreen);
            gl_FragColor = vec4(finalColor, 1.0);
        }
    """.trimIndent()

    /**
     * Interleaved x, y, z, u, v per vertex, in triangle-strip order, covering clip space from -1
     * to 1 with texture coordinates from 0 to 1.
     */
    private val squareVertexDataFilter = floatArrayOf(
        -1f, -1f, 0f,      0f, 0f,
         1f, -1f, 0f,      1f, 0f,
        -1f,  1f, 0f,      0f, 1f,
         1f,  1f, 0f,      1f, 1f,
    )

    /**
     * GL reads vertex data straight from memory, so the buffer is direct and in native order: 20
     * floats take 80 bytes.
     */
    private val squareVertex = ByteBuffer.allocateDirect(squareVertexDataFilter.size * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * GL handles stay -1 until initGlFilter fills them on the GL thread.
     */
    private var program = -1
    private var aPosition = -1
    private var aTextureCoord = -1
    private var uMVPMatrix = -1
    private var uSampler = -1
    private var uOverlay = -1
    private var uOverlayTransform = -1
    private var uSensitive = -1
    private var uHasOverlay = -1
    private var uGreenRect = -1

    /**
     * Texture-space rectangle in the order left, bottom, right, top. It defaults to the whole
     * frame and is replaced as a whole array from the IO coroutine.
     */
    private var greenRect = floatArrayOf(0f, 0f, 1f, 1f)

    private var mediaPlayer: MediaPlayer? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    private val mvp = FloatArray(16)
    private val overlayTransform = FloatArray(16)
    /**
     * Stays -1 until glGenTextures runs in initGlFilter.
     */
    private val overlayTexId = IntArray(1) { -1 }

    /**
     * Each unit of sensitivity raises the shader's green threshold by 0.15, so higher values key
     * out less green.
     */
    private var sensitive: Float = 0.5f

    /**
     * Cleared when player setup fails, which makes drawFilter send uHasOverlay as 0.
     */
    private var hasOverlay: Boolean = video != null

    init {
        // Rewinds after the put so GL reads from the first float.
        squareVertex.put(squareVertexDataFilter).position(0)
        Matrix.setIdentityM(mvp, 0)
        Matrix.setIdentityM(overlayTransform, 0)
    }

    /**
     * The value is not clamped; drawFilter uploads it on every frame.
     */
    fun setSensitive(sensitive: Float) {
        this.sensitive = sensitive
    }

    override fun initGlFilter(context: Context) {
        program = GlUtil.createProgram(vertexShader, fragmentShader)
        aPosition = GLES20.glGetAttribLocation(program, "aPosition")
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix")
        uSampler = GLES20.glGetUniformLocation(program, "uSampler")
        uOverlay = GLES20.glGetUniformLocation(program, "uOverlay")
        uOverlayTransform = GLES20.glGetUniformLocation(program, "uOverlayTransform")
        uSensitive = GLES20.glGetUniformLocation(program, "uSensitive")
        uHasOverlay = GLES20.glGetUniformLocation(program, "uHasOverlay")
        uGreenRect = GLES20.glGetUniformLocation(program, "uGreenRect")

        // SurfaceTexture delivers decoded frames into a GL_TEXTURE_EXTERNAL_OES texture, so this
        // texture is configured on that target with linear filtering and edge clamping.
        GLES20.glGenTextures(1, overlayTexId, 0)
        val texID = overlayTexId[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID)
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        surfaceTexture = SurfaceTexture(texID).apply {
            // Gives the producer buffer a 1280x720 default size.
            setDefaultBufferSize(1280, 720)
        }
        surface = Surface(surfaceTexture)

        val safeVideo = video
        if (hasOverlay && safeVideo != null) {
            // The player is built on the main looper, unless release() ran first. Until
            // mediaPlayer is assigned, drawFilter keeps uHasOverlay at 0.
            Handler(Looper.getMainLooper()).post {
                // If release() already nulled the surface, no player is built.
                val target = surface ?: return@post
                val mp = MediaPlayer()
                try {
                    val path = safeVideo.path
                    // A file URI with a path, or any URI whose path names an existing file, is
                    // opened by path; anything else goes through the context's content resolver.
                    if (safeVideo.scheme == "file" && !path.isNullOrEmpty()) {
                        mp.setDataSource(path)
                    } else if (!path.isNullOrEmpty() && File(path).exists()) {
                        mp.setDataSource(path)
                    } else {
                        mp.setDataSource(context, safeVideo)
                    }
                    mp.isLooping = true
                    mp.setVolume(0f, 0f)
                    mp.setSurface(target)
                    // Playback starts only once asynchronous preparation ends, but mediaPlayer is
                    // assigned right after prepareAsync, so drawFilter enables the overlay before
                    // the first frame is decoded.
                    mp.setOnPreparedListener { it.start() }
                    mp.prepareAsync()
                    mediaPlayer = mp
                    hasOverlay = true
                    Log.i("VideoOverlayFilter", "Overlay video MediaPlayer successfully initialized for $safeVideo")
                } catch (t: Throwable) {
                    // The player is released and the overlay is disabled, so frames pass through
                    // without keying.
                    Log.e("VideoOverlayFilter", "Error preparing overlay video MediaPlayer for $safeVideo", t)
                    mp.release()
                    hasOverlay = false
                }
            }
        }

        // Asynchronously detect green rect coordinates of the overlay video
        if (safeVideo != null) {
            // The scan runs even when player setup fails; its result replaces greenRect whenever
            // it finishes.
            CoroutineScope(Dispatchers.IO).launch {
                greenRect = detectGreenRect(context, safeVideo)
            }
        }
    }

    override fun drawFilter() {
        // updateTexImage latches the newest decoded frame into the overlay texture and needs the
        // GL context current. getTransformMatrix supplies the matrix the shader uses to map quad
        // coordinates into that frame. On failure the last frame and matrix stay in use.
        if (surfaceTexture != null) {
            try {
                surfaceTexture?.updateTexImage()
                surfaceTexture?.getTransformMatrix(overlayTransform)
            } catch (t: Throwable) {
                // Ignore update errors
            }
        }

        GLES20.glUseProgram(program)
        
        // The stride is 5 floats (20 bytes); position 3 skips x, y and z, so the second pointer
        // starts at u.
        squareVertex.position(0)
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 5 * Float.SIZE_BYTES, squareVertex)
        GLES20.glEnableVertexAttribArray(aPosition)

        squareVertex.position(3)
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 5 * Float.SIZE_BYTES, squareVertex)
        GLES20.glEnableVertexAttribArray(aTextureCoord)

        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(uOverlayTransform, 1, false, overlayTransform, 0)
        GLES20.glUniform1f(uSensitive, sensitive)
        // The overlay is enabled only when the flag is set and a player exists.
        GLES20.glUniform1i(uHasOverlay, if (hasOverlay && mediaPlayer != null) 1 else 0)
        GLES20.glUniform4f(uGreenRect, greenRect[0], greenRect[1], greenRect[2], greenRect[3])

        // Texture unit 0 holds the incoming frame bound as previousTexId, and unit 1 holds the
        // external overlay texture.
        GLES20.glUniform1i(uSampler, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId)

        GLES20.glUniform1i(uOverlay, 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayTexId[0])

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun disableResources() {
        GlUtil.disableResources(aTextureCoord, aPosition)
    }

    /**
     * Frees the program and texture, then the player, which draws into the surface, and then the
     * SurfaceTexture and Surface. Nulling each field lets the posted setup and drawFilter see that
     * they are gone.
     */
    override fun release() {
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteTextures(1, overlayTexId, 0)
        mediaPlayer?.release()
        mediaPlayer = null
        surfaceTexture?.release()
        surfaceTexture = null
        surface?.release()
        surface = null
    }

    /**
     * Takes the frame at 1 second (nearest sync frame), or the default frame when that fails, and
     * samples every 4th pixel. A pixel counts as green when g > 80 and g exceeds r and b by 30%,
     * so (50, 200, 60) is green since 200 > 65 and 200 > 78. Returns the whole-frame rectangle
     * when there is no frame, no green, a zero-size box or an exception.
     */
    private fun detectGreenRect(context: Context, videoUri: Uri): FloatArray {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)
            val bitmap = retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime()
            if (bitmap == null) return floatArrayOf(0f, 0f, 1f, 1f)

            val width = bitmap.width
            val height = bitmap.height

            var minX = width
            var maxX = 0
            var minY = height
            var maxY = 0
            var foundGreen = false

            val step = 4 // Scan every 4th pixel

            for (y in 0 until height step step) {
                for (x in 0 until width step step) {
                    val pixel = bitmap.getPixel(x, y)
                    // Unpacks the red, green and blue bytes of the packed ARGB int.
                    val r = (pixel shr 16) and 0xFF
                    val g = (pixel shr 8) and 0xFF
                    val b = pixel and 0xFF

                    if (g > 80 && g > r * 1.3f && g > b * 1.3f) {
                        if (x < minX) minX = x
                        if (x > maxX) maxX = x
                        if (y < minY) minY = y
                        if (y > maxY) maxY = y
                        foundGreen = true
                    }
                }
            }

            // Needs green in at least two distinct sampled columns and two distinct rows, so the
            // shader never divides by a zero width or height.
            if (foundGreen && maxX > minX && maxY > minY) {
                // Map pixel coordinate (origin top-left) to OpenGL texture coordinates (origin bottom-left)
                val left = minX.toFloat() / width.toFloat()
                val right = maxX.toFloat() / width.toFloat()
                // The y axis flips because bitmap rows grow downward. For 1280x720 with x from 320
                // to 960 and y from 180 to 540, the result is left 0.25, right 0.75, top 0.75,
                // bottom 0.25.
                val top = 1f - (minY.toFloat() / height.toFloat())
                val bottom = 1f - (maxY.toFloat() / height.toFloat())

                Log.i("VideoOverlayFilter", "Detected green screen rect bounding box: L=$left, B=$bottom, R=$right, T=$top")
                return floatArrayOf(left, bottom, right, top)
            }
        } catch (e: Exception) {
            Log.e("VideoOverlayFilter", "Failed to detect green rect in video", e)
        } finally {
            // Errors from release are swallowed so that they cannot replace the value already
            // being returned.
            try { retriever.release() } catch (e: Exception) {}
        }

        return floatArrayOf(0f, 0f, 1f, 1f)
    }
}
