/*
 * Carries one page of chat messages, the next page token and polling interval.
 */
package com.evromex.app.youtube

data class LiveChatResponse(
    val messages: List<ChatMessage>,
    val nextPageToken: String?,
    val pollingIntervalMillis: Long
)
