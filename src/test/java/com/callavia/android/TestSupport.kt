package com.callavia.android

import android.os.Looper
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.AnalyticsCollector
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import com.obdevik.promotion.BASE_URL_KEY
import com.obdevik.promotion.SHARED_PREFERENCE
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer

/** Runs the main looper, moving its clock on by [stepMs] each round, until [value] is not null; fails after 5 s. */
fun <T> await(stepMs: Long = 0, value: () -> T?): T {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs the main looper for [ms] of wall time, its clock moving on with it: for checks that nothing happens meanwhile. */
fun idle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).also { Thread.sleep(50) }
}

fun demoProfileConfig() = File("stubs/data/news/config/demo.json").readText()

/** Stores the news server stand-in's address and the demo service key and [secret] in Prefs. */
fun storeAdminSettings(server: NewsServer, secret: String = "DEMOSECRET") {
    Prefs.adminBaseUrl = server.baseUrl
    Prefs.adminServiceKey = "DEMOKEY"
    Prefs.adminSecret = secret
    // The promotion SDK is pointed at this machine (nothing listens there) rather than its default host.
    RuntimeEnvironment.getApplication().getSharedPreferences(SHARED_PREFERENCE, 0).edit()
        .putString(BASE_URL_KEY, "http://127.0.0.1:9/").commit()
}

/** Starts the news server stand-in and stores its settings and the demo profile's config in Prefs. */
fun startNewsServer(): NewsServer = NewsServer.start().also {
    storeAdminSettings(it)
    Prefs.setProfileConfig(demoProfileConfig())
}

/** The Segment track events the app sends from now on. */
fun segmentEvents(): List<TrackEvent> = CopyOnWriteArrayList<TrackEvent>().also { events ->
    AnalyticsCollector.analytics.add(object : Plugin {
        override val type = Plugin.Type.After
        override lateinit var analytics: Analytics
        override fun execute(event: BaseEvent) = event.also { if (it is TrackEvent) events.add(it) }
    })
}

/** Calls the news server with the demo key and secret: GET, or POST of [body]. */
fun NewsServer.call(path: String, body: String? = null, token: String? = null): String {
    val connection = URL(baseUrl + "tncms/webservice/v1/" + path).openConnection() as HttpURLConnection
    connection.setRequestProperty("Authorization", "Basic REVNT0tFWTpERU1PU0VDUkVU")
    token?.let { connection.setRequestProperty("X-Auth-Token", it) }
    body?.let { text -> connection.doOutput = true; connection.outputStream.use { it.write(text.toByteArray()) } }
    return connection.inputStream.use { it.readBytes().decodeToString() }
}

/** Signs the user "reader" in on the news server; answers the auth token. */
fun NewsServer.signIn(): String =
    Regex("\"authToken\":\"([^\"]+)\"").find(call("user/login/", """{"username":"reader","password":"reader123"}"""))!!.groupValues[1]
