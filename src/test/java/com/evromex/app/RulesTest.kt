/*
 * Checks the rules behind preset labels and lookup, device-maximum detection, YouTube client id
 * and token handling, sign-out, and the lifetime of audio effects. Every test runs against the
 * Robolectric application `app` inherited from AppTest. Each one sets state through Prefs,
 * Robolectric shadows or a direct call, then reads the outcome back.
 */
package com.evromex.app

import android.app.ActivityManager
import android.media.audiofx.AudioEffect
import com.evromex.app.audio.AudioEffectsManager
import com.evromex.app.data.Prefs
import com.evromex.app.data.StreamPreset
import com.evromex.app.data.StreamPresets
import com.evromex.app.youtube.YouTubeAuthManager
import java.util.UUID
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect

/** The rules of StreamPresets, YouTubeAuthManager, Prefs and AudioEffectsManager. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    @Test
    fun presetLabelsAndEffectivePresets() {
        // Index 0 takes its figures from the detected preset, not from the zero arguments. Other
        // indices format the given size with the bitrate cut to whole Mbps, so 4_500_000 shows 4
        // and 800_000 shows 0. Index 99 lies outside the table and is still formatted.
        assertEquals("\u26a1 Device Recommended (1920x1080 @ 4 Mbps)", StreamPresets.label(0, 0, 0, 0))
        assertEquals("1920x1080 @ 30fps · 4 Mbps", StreamPresets.label(4, 1920, 1080, 4_500_000))
        assertEquals("640x360 @ 30fps · 0 Mbps", StreamPresets.label(99, 640, 360, 800_000))
        // An index inside the table returns that entry. Index 0, a negative index and one past the
        // end all fall back to the detected preset, which on the default test device is 1920x1080
        // at 30 fps and 4.5 Mbps.
        assertEquals(StreamPresets.resolutions[2], StreamPresets.getEffectivePreset(2))
        val detected = StreamPreset(1920, 1080, 30, 4_500_000)
        assertEquals(detected, StreamPresets.getEffectivePreset(0))
        assertEquals(detected, StreamPresets.getEffectivePreset(-1))
        assertEquals(detected, StreamPresets.getEffectivePreset(StreamPresets.resolutions.size))
    }

    @Test
    fun deviceMaximumFollowsMemoryAndScreen() {
        // Sets the screen qualifiers and the total memory before asking for the device maximum.
        // Memory is given in MB and turned into bytes, so 8192 becomes 8_589_934_592.
        fun detect(memoryMb: Long, qualifiers: String): StreamPreset {
            RuntimeEnvironment.setQualifiers(qualifiers)
            shadowOf(app.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = memoryMb * 1024 * 1024 })
            return StreamPresets.detectDeviceMax(app)
        }
        assertEquals(StreamPreset(1920, 1080, 60, 9_000_000), detect(8192, "w1080dp-h2400dp-mdpi"))
        assertEquals(StreamPreset(1280, 720, 60, 4_000_000), detect(4096, "w1080dp-h2400dp-mdpi"))
        // Memory and screen both count. With 2048 MB, a 480x800 dp screen gets 480p at 30 fps,
        // while a 1080x2400 dp screen gets the same 720p at 60 fps that 4096 MB gives.
        assertEquals(StreamPreset(854, 480, 30, 1_200_000), detect(2048, "w480dp-h800dp-mdpi"))
        assertEquals(StreamPreset(1280, 720, 60, 4_000_000), detect(2048, "w1080dp-h2400dp-mdpi"))
    }

    @Test
    fun authManagerClientIdRedirectAndTokens() {
        val prefs = Prefs.get(app)
        val auth = YouTubeAuthManager(app)
        prefs.customClientId = "  "
        // getClientId trims the saved id, so an id of only spaces leaves nothing and the manager
        // reports itself unconfigured.
        assertEquals("", auth.getClientId())
        assertFalse(auth.isConfigured())
        prefs.customClientId = " 123-abc.apps.googleusercontent.com "
        // The redirect scheme reverses the client id. ' 123-abc.apps.googleusercontent.com ' is
        // trimmed, its domain suffix is dropped, and '123-abc' is placed after
        // com.googleusercontent.apps. An id without the suffix is used whole.
        assertEquals("com.googleusercontent.apps.123-abc:/oauth2redirect", auth.getRedirectUri().toString())
        prefs.customClientId = "plain-id"
        assertEquals("com.googleusercontent.apps.plain-id:/oauth2redirect", auth.getRedirectUri().toString())

        // With no saved token the sync lookup returns null. A token that expires ten minutes ahead
        // is returned from the cache.
        assertNull(auth.validAccessTokenSync())
        prefs.accessToken = "ya29.cached"
        prefs.tokenExpiresAt = System.currentTimeMillis() + 600_000
        assertEquals("ya29.cached", auth.validAccessTokenSync())

        prefs.refreshToken = "old-refresh"
        prefs.idToken = "old-id"
        val request = TokenRequest.Builder(auth.buildAuthorizationServiceConfiguration(), "plain-id")
            .setGrantType("refresh_token").setRefreshToken("old-refresh").build()
        // persistTokens overwrites the access token and the expiry. It keeps the stored refresh
        // and id tokens when the response carries none, and a response without an expiry time
        // stores 0.
        auth.persistTokens(TokenResponse.Builder(request).setAccessToken("ya29.new").setAccessTokenExpirationTime(123L).build())
        assertEquals("ya29.new", prefs.accessToken)
        assertEquals("old-refresh", prefs.refreshToken)
        assertEquals("old-id", prefs.idToken)
        assertEquals(123L, prefs.tokenExpiresAt)
        auth.persistTokens(TokenResponse.Builder(request).setAccessToken("ya29.newer").build())
        assertEquals(0L, prefs.tokenExpiresAt)
    }

    @Test
    fun prefsAuthenticationNeedsBothTokensAndSignOutKeepsSettings() {
        val prefs = Prefs.get(app)
        prefs.accessToken = "ya29.a"
        // Authentication needs both tokens. clearAuth drops the tokens, the expiry and the channel
        // name, while the stream key, client id, audio and resolution settings survive.
        assertFalse(prefs.isAuthenticated())
        prefs.refreshToken = "r"
        assertTrue(prefs.isAuthenticated())
        prefs.manualStreamKey = "key"
        prefs.customClientId = "client"
        prefs.audioSource = "MIX"
        prefs.resolutionIndex = 5
        prefs.micSourceType = 2
        prefs.channelName = "Evro"
        prefs.clearAuth()
        assertFalse(prefs.isAuthenticated())
        assertNull(prefs.channelName)
        assertEquals(0L, prefs.tokenExpiresAt)
        assertEquals(listOf("key", "client", "MIX", 5, 2),
            listOf(prefs.manualStreamKey, prefs.customClientId, prefs.audioSource, prefs.resolutionIndex, prefs.micSourceType))
    }

    @Test
    fun audioEffectsAreKeptForANonPositiveSession() {
        ShadowAudioEffect.addEffect(AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
            UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "ns", "test"))
        // Registering a noise-suppressor descriptor lets a suppressor be created for session 7,
        // and the private field is read through reflection. Session 0 leaves that suppressor
        // enabled even with both flags off. Session 8 releases it, so reading enabled afterwards
        // throws.
        AudioEffectsManager.applyEffects(7, enableNoise = true, enableEcho = true)
        val suppressor = AudioEffectsManager::class.java.getDeclaredField("noiseSuppressor")
            .apply { isAccessible = true }.get(AudioEffectsManager) as AudioEffect
        assertTrue(suppressor.enabled)
        AudioEffectsManager.applyEffects(0, enableNoise = false, enableEcho = false)
        assertTrue(suppressor.enabled)
        AudioEffectsManager.applyEffects(8, enableNoise = false, enableEcho = false)
        assertThrows(IllegalStateException::class.java) { suppressor.enabled }
    }
}
