// Stand-in for RootEncoder (com.pedro.*), which no registry here serves: only what the app calls.
package com.pedro.common

/** Connection events of a stream, as the app's StreamService receives them. */
interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
