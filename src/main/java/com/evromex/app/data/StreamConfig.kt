/*
 * Encoder settings; defaults are 1080p at 30 fps, 4.5 Mbps video, and 48 kHz stereo audio at 128
 * kbps.
 */
package com.evromex.app.data

data class StreamConfig(
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val bitrate: Int = 4_500_000,         // ~4.5 Mbps
    val sampleRate: Int = 48_000,
    val stereo: Boolean = true,
    val audioBitrate: Int = 128_000
)
