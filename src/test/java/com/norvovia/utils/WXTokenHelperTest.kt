/*
 * Runs WXTokenHelper against a local TokenServer, which ApiClient reaches through the base URL
 * stored in PreferenceStore. A successful fetch returns a token and stores it under KEY_WX_TOKEN,
 * through both the suspend call and the listener form. An empty vz_encryid is refused by the
 * server, and a stopped server gives a request error.
 */
package com.norvovia.utils

import com.norvovia.startMainScreen
import common.AppSettingsStore
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import v5.PreferenceStore
import wxtoken.TokenServer
import z5.ApiClient

@RunWith(RobolectricTestRunner::class)
class WXTokenHelperTest {
    /**
     * Port 0 lets the server take a free port, which port() reads back once the server has
     * started.
     */
    private val server = TokenServer(0)

    @Before
    fun startServer() {
        startMainScreen()
        server.start()
        // This stored value takes the place of the string resource, so every request goes to this
        // server.
        PreferenceStore.setString(ApiClient.KEY_BASE_URL, "http://127.0.0.1:${server.port()}/")
    }

    @After
    fun stopServer() = server.stop()

    /** Runs autoUpdateToken2Java and returns "ok:<token>" or "fail:<message>". */
    private fun updateThroughListener(): String {
        // Whichever callback fires completes the future, which hands the outcome back to the test
        // thread; get fails the test with a timeout after 20 s.
        val outcome = CompletableFuture<String>()
        WXTokenHelper.autoUpdateToken2Java(object : WXTokenUpdateListener<String> {
            override fun onSuccess(result: String?) {
                outcome.complete("ok:$result")
            }

            override fun onFailure(message: String) {
                outcome.complete("fail:$message")
            }
        })
        return outcome.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun tokenIsFetchedStoredAndReported() {
        PreferenceStore.setString("vz_encryid", "enc-user-1")
        val token = runBlocking { WXTokenHelper.autoUpdateToken() }
        assertTrue(!token.isNullOrEmpty())
        assertEquals(token, PreferenceStore.getString(AppSettingsStore.KEY_WX_TOKEN, ""))

        val reported = updateThroughListener()
        assertTrue(reported, reported.startsWith("ok:") && reported.length > 3)
        assertEquals(reported.removePrefix("ok:"), PreferenceStore.getString(AppSettingsStore.KEY_WX_TOKEN, ""))
    }

    @Test
    fun refusedAndUnreachableServerAreFailures() {
        // An empty vz_encryid makes the server refuse, which the helper reports as "Request fail".
        PreferenceStore.setString("vz_encryid", "")
        assertEquals("fail:Request fail", updateThroughListener())

        PreferenceStore.setString("vz_encryid", "enc-user-1")
        server.stop()
        val reported = updateThroughListener()
        // With the server stopped the connection fails, and the helper reports this with the
        // prefix followed by the error text.
        assertTrue(reported, reported.startsWith("fail:[WeChat-HC]Request error:"))
    }
}
