/*
 * Holds a broadcast's ID, title, status, privacy, optional start time and chat ID.
 */
package com.evromex.app.youtube

data class Broadcast(
    val id: String,
    val title: String,
    val status: String,
    val privacy: String,
    val scheduledStartTime: String?,
    val liveChatId: String?
)
