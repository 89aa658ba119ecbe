package com.evromex.app.data

/** One selectable resolution + fps preset. */
data class StreamPreset(val width: Int, val height: Int, val fps: Int, val bitrate: Int)
