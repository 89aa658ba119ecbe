/*
 * Keeps sign-in tokens, channel details and stream settings in one encrypted preferences file,
 * shared app-wide through get. Each property reads storage on every access and writes with apply,
 * so nothing is cached in the object.
 */
package com.evromex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class Prefs private constructor(context: Context) {

    /**
     * The master key alias is created in the keystore on first use and reused afterwards; key
     * names use AES256-SIV and values AES256-GCM.
     */
    private val prefs: SharedPreferences = run {
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "ae_streamdroid_secure",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(v) = prefs.edit().putString("access_token", v).apply()

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(v) = prefs.edit().putString("refresh_token", v).apply()

    var idToken: String?
        get() = prefs.getString("id_token", null)
        set(v) = prefs.edit().putString("id_token", v).apply()

    /**
     * Reads 0 when no expiry has been stored.
     */
    var tokenExpiresAt: Long
        get() = prefs.getLong("token_expires_at", 0L)
        set(v) = prefs.edit().putLong("token_expires_at", v).apply()

    var channelName: String?
        get() = prefs.getString("channel_name", null)
        set(v) = prefs.edit().putString("channel_name", v).apply()

    var channelThumb: String?
        get() = prefs.getString("channel_thumb", null)
        set(v) = prefs.edit().putString("channel_thumb", v).apply()

    var manualStreamKey: String?
        get() = prefs.getString("manual_stream_key", null)
        set(v) = prefs.edit().putString("manual_stream_key", v).apply()

    var customClientId: String?
        get() = prefs.getString("custom_client_id", null)
        set(v) = prefs.edit().putString("custom_client_id", v).apply()

    /**
     * Holds an AudioSourceMode constant name, and defaults to MICROPHONE when nothing is stored.
     */
    var audioSource: String
        get() = prefs.getString("audio_source", AudioSourceMode.MICROPHONE.name)!!
        set(v) = prefs.edit().putString("audio_source", v).apply()

    var resolutionIndex: Int
        get() = prefs.getInt("resolution_index", 1)
        set(v) = prefs.edit().putInt("resolution_index", v).apply()

    var micSourceType: Int
        get() = prefs.getInt("mic_source_type", 1)
        set(v) = prefs.edit().putInt("mic_source_type", v).apply()
    
    companion object {
        @Volatile private var INSTANCE: Prefs? = null
        // The volatile field lets other threads see a published instance, and the second check
        // inside synchronized keeps two racing callers from each building one; only the
        // application context is kept.
        fun get(context: Context): Prefs = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Prefs(context.applicationContext).also { INSTANCE = it }
        }
    }

    /**
     * Both tokens must be non-empty; tokenExpiresAt is not checked, so an expired access token
     * still counts.
     */
    fun isAuthenticated(): Boolean = !accessToken.isNullOrEmpty() && !refreshToken.isNullOrEmpty()

    /**
     * The manual stream key, custom client id and stream settings are left in place.
     */
    fun clearAuth() {
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("id_token")
            .remove("token_expires_at")
            .remove("channel_name")
            .remove("channel_thumb")
            .apply()
    }
}
