package com.evromex.app.admin

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the activated key together with its expiry (epoch millis).
 * An expiry of 0 means the activation does not expire.
 */
class ActivationStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ae_activation", Context.MODE_PRIVATE)

    fun isActivated(): Boolean {
        return try {
            val key = prefs.getString(KEY_VALUE, null)
            val expiresAt = prefs.getLong(KEY_EXPIRY, 0L)
            !key.isNullOrBlank() && (expiresAt == 0L || expiresAt > System.currentTimeMillis())
        } catch (_: Throwable) { false }
    }

    /** Stored expiry, epoch millis. 0 if none is stored. */
    fun expiresAt(): Long = try { prefs.getLong(KEY_EXPIRY, 0L) } catch (_: Throwable) { 0L }

    fun activate(expiresEpoch: Long, key: String) {
        try {
            // Normalize: defend against callers that pass seconds instead of ms.
            val normalized = if (expiresEpoch < 10_000_000_000L) expiresEpoch * 1000L else expiresEpoch
            prefs.edit()
                .putLong(KEY_EXPIRY, normalized)
                .putString(KEY_VALUE, key.trim())
                .apply()
        } catch (_: Throwable) {}
    }

    fun deactivate() {
        try { prefs.edit().remove(KEY_EXPIRY).remove(KEY_VALUE).apply() }
        catch (_: Throwable) {}
    }

    /** The currently activated key, or null. */
    fun activatedKey(): String? = try { prefs.getString(KEY_VALUE, null) } catch (_: Throwable) { null }

    companion object {
        private const val KEY_EXPIRY = "expiry_millis"
        private const val KEY_VALUE  = "key_value"
    }
}
