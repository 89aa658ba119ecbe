/*
 * Holds a channel's ID, title and optional avatar URL as a value.
 */
package com.evromex.app.youtube

data class YouTubeChannel(
    val id: String,
    val title: String,
    val avatarUrl: String?
)
