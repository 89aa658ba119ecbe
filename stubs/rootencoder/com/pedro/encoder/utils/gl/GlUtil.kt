// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
package com.pedro.encoder.utils.gl

import android.opengl.GLES20

object GlUtil {
    /** Compiles both shaders and links them into a program; returns its id. */
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val program = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to vertexSource, GLES20.GL_FRAGMENT_SHADER to fragmentSource)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            GLES20.glAttachShader(program, shader)
        }
        GLES20.glLinkProgram(program)
        return program
    }

    /** Disables the given vertex attribute arrays. */
    fun disableResources(vararg attributes: Int) {
        attributes.forEach { GLES20.glDisableVertexAttribArray(it) }
    }
}
