// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
package com.pedro.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/** The surface a stream's preview is drawn on; a plain SurfaceView here. */
class OpenGlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs)
