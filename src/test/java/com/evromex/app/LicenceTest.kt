/*
 * Checks KeyServer.verify against an in-process HTTP server whose reply status and body the test
 * sets, and checks the activation rules of ActivationStore. The handler reads the code and body
 * fields at request time, so a test can change the reply between calls. A good reply gives the
 * server's verdict. A failing status, a reply without a verdict or a server that cannot be reached
 * falls back to a check of the key alone.
 */
package com.evromex.app

import com.evromex.app.admin.ActivationStore
import com.evromex.app.admin.KeyServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** KeyServer.verify against a local server with set replies, and ActivationStore's rules. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private var code = 200
    private var body = ""
    /**
     * Port 0 lets the system choose a free port, and the address below is built from the port
     * actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/verify") { ex ->
            ex.requestBody.readBytes()
            val bytes = body.toByteArray()
            // The request body is drained first. A length of -1 tells HttpServer that the reply
            // has no body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun verify(key: String = "XY12") = KeyServer.verify(url, key, "DEV-1")

    @Test
    fun verifyReadsTheServersReply() {
        body = """{"valid": true, "expiresAt": 1900000000}"""
        assertEquals(KeyServer.VerifyResult(true, "Active", 1_900_000_000L), verify())
        body = """{"valid": true, "expiresAt": 1900000000000}"""
        // An expiry of 1900000000000 in milliseconds is reported as 1900000000, the same as the
        // reply given in seconds.
        assertEquals(1_900_000_000L, verify().expiresAtEpoch)
        body = """{"valid": false, "reason": "Revoked"}"""
        assertEquals(KeyServer.VerifyResult(false, "Revoked", null), verify())
        assertEquals(KeyServer.VerifyResult(false, "Key is empty", null), verify(" "))
    }

    @Test
    fun unusableRepliesFallBackToTheLocalFormatCheck() {
        code = 500
        body = """{"valid": false, "reason": "down"}"""
        // With status 500 the server's "valid": false is ignored. "AE12" passes the local check,
        // and "XY12" fails it with a format reason.
        assertTrue(verify("AE12").valid)
        assertEquals("Invalid AE License Key format", verify("XY12").reason)
        code = 200
        body = """{"reason": "no verdict"}"""
        assertTrue(verify("LONGKEY1").valid)
        body = "not json"
        assertFalse(verify("XY12").valid)
        // Binding port 0 and closing the socket yields a port with nothing listening. The
        // connection fails, and the offline path accepts the key with an expiry more than 364 days
        // ahead.
        val closed = ServerSocket(0).use { it.localPort }
        val offline = KeyServer.verify("http://127.0.0.1:$closed", "AE-OFFLINE")
        assertTrue(offline.valid)
        assertTrue(offline.expiresAtEpoch!! > System.currentTimeMillis() / 1000 + 364L * 24 * 3600)
    }

    @Test
    fun activationStoreRules() {
        val store = ActivationStore(RuntimeEnvironment.getApplication())
        assertFalse(store.isActivated())
        // The key is stored trimmed. The expiry is passed in seconds, yet expiresAt comes back
        // larger than the current time in milliseconds.
        store.activate(System.currentTimeMillis() / 1000 + 3600, " AE-KEY ")
        assertTrue(store.isActivated())
        assertEquals("AE-KEY", store.activatedKey())
        assertTrue(store.expiresAt() > System.currentTimeMillis())
        // A time one second in the past, given in milliseconds, counts as expired. An expiry of 0
        // below leaves the store activated.
        store.activate(System.currentTimeMillis() - 1000, "AE-KEY")
        assertFalse(store.isActivated())
        store.activate(0L, "AE-KEY")
        assertTrue(store.isActivated())
        store.deactivate()
        assertFalse(store.isActivated())
        assertNull(store.activatedKey())
    }
}
