/*
 * Pairs a created broadcast's ID and optional chat ID with its stream details.
 */
package com.evromex.app.youtube

data class CreatedLive(
    val broadcastId: String,
    val liveChatId: String?,
    val stream: LiveStreamInfo
)
