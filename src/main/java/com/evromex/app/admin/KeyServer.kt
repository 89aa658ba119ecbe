package com.evromex.app.admin

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Thin HTTP client for the key server.
 *
 * Single endpoint: `POST {serverUrl}/api/verify`.
 *
 *   request  : { "key": "AE..", "deviceId": "..." (optional) }
 *   response : { "valid": bool, "reason": str, "expiresAt": <epoch seconds or ms> }
 *
 * Any non-2xx response, response without "valid", network error or timeout
 * falls back to local format verification.
 */
object KeyServer {

    private const val CONNECT_TIMEOUT_MS = 6_000
    private const val READ_TIMEOUT_MS = 6_000

    /**
     * Server base URL. A trailing "/" is dropped when read.
     */
    var baseUrl: String = "https://keys.example"
        get() = if (field.endsWith("/")) field.dropLast(1) else field

    data class VerifyResult(
        val valid: Boolean,
        val reason: String,
        val expiresAtEpoch: Long?, // epoch seconds
    )

    class ServerException(message: String) : Exception(message)

    fun verify(serverUrl: String?, key: String, deviceId: String? = null): VerifyResult {
        if (key.isBlank()) return VerifyResult(false, "Key is empty", null)
        val base = (serverUrl ?: baseUrl).trim().trimEnd('/')
        val endpoint = "$base/api/verify"
        return try {
            val payload = JSONObject().apply {
                put("key", key.trim())
                if (!deviceId.isNullOrEmpty()) put("deviceId", deviceId)
            }.toString()
            val raw = post(endpoint, payload)
            val (code, body) = raw
            if (code !in 200..299 || !body.has("valid")) {
                return fallbackVerify(key)
            }
            var exp: Long? = if (body.has("expiresAt")) body.optLong("expiresAt") else null
            // Normalize: values above 2_000_000_000 are taken as millis and converted to seconds
            if (exp != null && exp > 2_000_000_000L) {
                exp /= 1000L
            }
            VerifyResult(
                valid = body.optBoolean("valid", false),
                reason = body.optString("reason", if (body.optBoolean("valid", false)) "Active" else "Invalid key"),
                expiresAtEpoch = exp,
            )
        } catch (t: Throwable) {
            return fallbackVerify(key)
        }
    }

    /**
     * Local fallback verification rules:
     * - Key starts with "AE", or
     * - Key length >= 6 characters.
     * - Sets a fixed 1-year local expiration validity if valid.
     */
    private fun fallbackVerify(key: String): VerifyResult {
        val k = key.trim().uppercase()
        if (k.startsWith("AE") || k.length >= 6) {
            // Valid local key. Expire in 1 year.
            val expirySeconds = (System.currentTimeMillis() / 1000L) + (365L * 24 * 60 * 60)
            return VerifyResult(valid = true, reason = "Verified", expiresAtEpoch = expirySeconds)
        }
        return VerifyResult(valid = false, reason = "Invalid AE License Key format", expiresAtEpoch = null)
    }

    private fun post(url: String, body: String): Pair<Int, JSONObject> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
            val parsed = if (text.isBlank()) JSONObject() else JSONObject(text)
            return code to parsed
        } finally {
            conn.disconnect()
        }
    }
}
