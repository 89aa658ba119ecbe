package com.evromex.app

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.evromex.app.admin.ActivationStore
import com.evromex.app.admin.KeyServer
import com.evromex.app.data.Prefs
import com.evromex.app.streaming.StreamService
import com.evromex.app.youtube.YouTubeApi
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.KeyStoreStandIn
import standins.LicenceServerStandIn
import standins.StartApp
import standins.YouTubeApiStandIn

/** Fresh app state per test, with the licence and YouTube stand-ins the app is pointed at. */
abstract class AppTest {
    lateinit var licence: LicenceServerStandIn
    lateinit var youtube: YouTubeApiStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        KeyStoreStandIn.install()
        // Singletons outlive a Robolectric test's application.
        for (field in listOf(Prefs::class.java.getDeclaredField("INSTANCE"), StreamService::class.java.getDeclaredField("INSTANCE"))) {
            field.isAccessible = true
            field.set(null, null)
        }
        // Play services reads the app's meta-data once per JVM; read it here, not from a background
        // thread of an earlier test's app that outlives that test.
        runCatching { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) }
        licence = LicenceServerStandIn()
        youtube = YouTubeApiStandIn()
        KeyServer.baseUrl = licence.url
        YouTubeApi.baseUrl = youtube.url
    }

    @After
    fun stopStandIns() {
        licence.close()
        youtube.close()
    }

    fun activate() = ActivationStore(app).activate(0L, "AE-TEST-0001")

    /** As after Google sign-in: a cached access token that the stand-in accepts. */
    fun signIn() = Prefs.get(app).run {
        accessToken = youtube.token
        refreshToken = "refresh-token"
        tokenExpiresAt = System.currentTimeMillis() + 3_600_000L
    }

    fun launch(): Activity = StartApp.launch(app)

    fun settle(rounds: Int = 20) = StartApp.settle(rounds)

    /** Runs the main looper until [done] holds, for work that background threads post back. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
    }

    /** The overlay windows on screen. */
    fun windows(): List<android.view.View> =
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(
            app.getSystemService(android.view.WindowManager::class.java)).views
            .filter { (it.layoutParams as? android.view.WindowManager.LayoutParams)?.type ==
                android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
