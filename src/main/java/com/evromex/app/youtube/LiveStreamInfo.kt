/*
 * Holds a stream's ID together with its RTMP URL and stream key.
 */
package com.evromex.app.youtube

data class LiveStreamInfo(
    val streamId: String,
    val rtmpUrl: String,
    val streamKey: String
)
