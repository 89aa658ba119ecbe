/*
 * Holds a user's display name and an optional avatar URL.
 */
package com.evromex.app.youtube

data class UserProfile(
    val name: String,
    val avatarUrl: String?
)
