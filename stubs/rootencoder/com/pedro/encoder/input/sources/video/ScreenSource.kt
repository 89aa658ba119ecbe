// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.media.projection.MediaProjection

/** The screen as a stream's video, through a MediaProjection; the stand-in captures nothing. */
class ScreenSource(val context: Context, val mediaProjection: MediaProjection)
