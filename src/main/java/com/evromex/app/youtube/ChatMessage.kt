/*
 * Holds one chat message with its ID, author name, avatar, text and timestamp.
 */
package com.evromex.app.youtube

data class ChatMessage(
    val id: String,
    val authorName: String,
    val authorAvatar: String,
    val message: String,
    val timestamp: String
)
