/*
 * Follows app start along two paths, using launch(), toast(), waitFor() and the `licence` server
 * from AppTest. From a fresh install it reaches the login screen, where a licence key is checked
 * with the server. From a stored activation it reaches the main screen.
 */
package com.evromex.app

import android.widget.Button
import android.widget.EditText
import com.evromex.app.admin.ActivationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.LicenceServerStandIn

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : AppTest() {

    @Test
    fun freshStartReachesLoginWhereKeysAreCheckedWithTheServer() {
        val login = launch()
        assertTrue(login is LoginActivity)
        val button = login.findViewById<Button>(R.id.btn_activate_key)

        // An empty key is stopped locally with a toast, before any request is sent.
        button.performClick()
        assertEquals("Please enter your licence key", toast())
        assertTrue(licence.requests.isEmpty())

        // The key is sent trimmed, together with a DEV- device id. The button stays disabled until
        // the refusal arrives; afterwards nothing is stored and the login screen stays open.
        login.findViewById<EditText>(R.id.edit_ae_key).setText(" AE-1234-5678 ")
        button.performClick()
        assertFalse(button.isEnabled)
        waitFor("the server's answer") { button.isEnabled }
        assertEquals(LicenceServerStandIn.REFUSAL, toast())
        assertEquals("AE-1234-5678", licence.requests.single().getString("key"))
        assertTrue(licence.requests.single().getString("deviceId").startsWith("DEV-"))
        assertFalse(ActivationStore(app).isActivated())
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun activatedStartGoesToTheMainScreen() {
        activate()
        assertTrue(launch() is MainActivity)
    }
}
