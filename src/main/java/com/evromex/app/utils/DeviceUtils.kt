/*
 * Derives a device ID from a SHA-256 hash of the build fields and the Android ID. If any step
 * throws, it falls back to the model name with spaces removed plus whole days since the epoch.
 */
package com.evromex.app.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

object DeviceUtils {

    fun getDeviceId(context: Context): String = runCatching {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

        val raw = "${Build.BOARD}_${Build.BRAND}_${Build.MODEL}_${Build.HARDWARE}_$androidId"

        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())

        // Each byte becomes two hex digits, kept to the first 16 characters, so results look like
        // DEV- plus 16 uppercase hex digits.
        val hash = bytes.joinToString("") { "%02x".format(it) }
            .take(16)
            .uppercase()

        "DEV-$hash"

    }.getOrElse {
        "DEV-${Build.MODEL.replace(" ", "")}-${System.currentTimeMillis() / (24 * 60 * 60 * 1000)}"
    }
}
