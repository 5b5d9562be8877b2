/*
 * Calls PromotionApi directly against the stub promotion server and checks what each request
 * carried. The base URL is set in the library's shared preferences before the api is built for app
 * "demo-app" and user "user-1"; a fresh server per test means every call recorded belongs to that
 * test. One test covers ping and its ETag handling, the other covers the event, holdout and push
 * token calls, what OkHttp logs about them, and device type lookup.
 */
package com.obdevik.promotion

import android.app.Application
import com.google.gson.JsonParser
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.PromotionServer

/** PromotionApi's calls against the promotion server, at the base URL the setting names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromotionApiTest {
    private lateinit var server: PromotionServer
    private lateinit var api: PromotionApi

    @Before
    fun setUp() {
        server = PromotionServer.start()
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences(SHARED_PREFERENCE, 0).edit().putString(BASE_URL_KEY, server.baseUrl).commit()
        // DeviceType.android.name gives the device type as the string "android".
        api = PromotionApi(context, "demo-app", "user-1", DeviceType.android.name)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pingKeepsItsETagAndAnswersNullWhenUnchanged() = runBlocking {
        val data = api.ping(mapOf("screen" to "home"))!!
        // The first ping carries no ETag, so the server returns all six paths in its own order,
        // each with its actions and metadata.
        assertEquals(listOf("p-modal", "p-video", "p-banner", "p-countdown", "p-offer", "p-holdout"), data.paths!!.map { it.id })
        assertEquals("spring", data.paths!![0].actions!!.rf_metadata!!["campaign"])
        val first = server.calls("/ping").single()
        assertEquals("demo-app", first.query["id"])
        assertEquals("home", first.query["screen"])
        assertEquals("user-1", first.headers["user-id"])
        // Only one ping has been made, and a first ping sends no if-none-match header.
        assertNull(first.headers["if-none-match"])

        // The second ping sends the ETag kept from the first, which the server answers as
        // unchanged, so ping gives null.
        assertNull(api.ping(emptyMap()))
        assertEquals(api.pingETag, server.calls("/ping").last().headers["if-none-match"])
        // An ETag the server does not hold makes it send the full data again.
        api.pingETag = "\"stale\""
        assertEquals(6, api.ping(emptyMap())!!.paths!!.size)
    }

    @Test
    fun eventsHoldoutAndTokenReachTheServer() = runBlocking {
        // What OkHttp's logging writes to the device log.
        val logged = StringBuffer()
        val log = Logger.getLogger("okhttp3.OkHttpClient")
        // Collects each record's message only, one per line.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message).append('\n') }
            override fun flush() {}
            override fun close() {}
        }
        log.addHandler(handler)
        api.customTrack("read article")
        api.impression("p-modal", "g-modal")
        api.dismiss("p-modal", "g-modal", "decline")
        api.goal("p-modal", "g-modal", acceptType = "accept")
        api.resetGoal()
        // The holdout answer differs by path: true for the holdout path, false for the modal, and
        // null for a path the server does not know.
        assertEquals(true, api.holdout("p-holdout", "g-holdout")!!.holdout)
        assertEquals(false, api.holdout("p-modal", "g-modal")!!.holdout)
        assertNull(api.holdout("p-unknown", null))
        api.postToken("fcm-token", "fcm")
        log.removeHandler(handler)
        // Requests are logged by their lines alone: no user id header, no push token body.
        assertTrue("/ingest/update_push_endpoint" in logged)
        assertFalse("user-1" in logged || "fcm-token" in logged)

        // customTrack is the only call in this test that goes to /ping, sending the event as a
        // custom type.
        val custom = server.calls("/ping").single().query
        assertEquals(listOf("custom", "read article"), listOf(custom["type"], custom["event"]))
        assertEquals("g-modal", server.calls("/paths/p-modal/impression").single().query["action_group_id"])
        assertEquals("decline", server.calls("/paths/p-modal/dismiss").single().query["click"])
        assertEquals("accept", server.calls("/paths/p-modal/goal").single().query["accept_type"])
        // resetGoal reaches the server with client_reset_complete set to true.
        assertEquals("true", server.calls("/paths/goal_reset_all").single().query["client_reset_complete"])
        val token = server.calls("/ingest/update_push_endpoint").single()
        assertEquals("demo-app", token.headers["rf-app"])
        val body = JsonParser.parseString(token.body).asJsonObject
        assertEquals("fcm-token", body["token"].asString)
        assertEquals("fcm", body["channel_type"].asString)
        // The endpoint id is the Java String hashCode of the user id followed by "_android".
        assertEquals("${"user-1".hashCode()}_android", body["endpoint_id"].asString)

        assertEquals(DeviceType.android, api.getDeviceType("android"))
        // A name that is not a device type maps to unknown.
        assertEquals(DeviceType.unknown, api.getDeviceType("toaster"))
    }
}
