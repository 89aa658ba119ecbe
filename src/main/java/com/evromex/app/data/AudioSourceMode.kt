/*
 * Three audio capture choices; Prefs stores the chosen one's name as text.
 */
package com.evromex.app.data

enum class AudioSourceMode { MICROPHONE, INTERNAL, MIX }
