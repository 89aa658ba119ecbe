// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
package com.pedro.encoder.input.gl.render.filters

import android.content.Context

/**
 * A GL filter of the stream's render chain. The renderer (not part of the stand-in) calls
 * initGlFilter once on its GL thread, then drawFilter for each frame with previousTexId holding
 * the texture that the filter before it produced.
 */
abstract class BaseFilterRender {
    protected var previousTexId: Int = 0

    abstract fun initGlFilter(context: Context)
    abstract fun drawFilter()
    abstract fun disableResources()
    abstract fun release()
}

/** Passes frames through unchanged. */
class NoFilterRender : BaseFilterRender() {
    override fun initGlFilter(context: Context) {}
    override fun drawFilter() {}
    override fun disableResources() {}
    override fun release() {}
}
