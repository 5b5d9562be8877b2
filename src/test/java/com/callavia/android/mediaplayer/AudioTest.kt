package com.callavia.android.mediaplayer

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.callavia.android.AppController
import com.callavia.android.base.ASSETS_AUDIO
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.openAsset
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.NewsServer

/** Jobs 15 and 16: an audio asset from the news server plays to its end, ticks, answers the notification's
 * buttons, is released by the next one and reports its Firebase-style and Segment events through Segment. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioTest {
    private val server = NewsServer.start()
    private val calls = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<TrackEvent>()

    @After
    fun tearDown() {
        AudioPlayer.releasePlayer()
        server.stop()
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; calls $calls" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun tracked(name: String) = events.filter { it.event == name }

    @Test
    fun playsAnswersTheNotificationAndReports() {
        val app = RuntimeEnvironment.getApplication()
        AppController.appContext = app
        AnalyticsCollector.analytics.add(object : Plugin {
            override val type = Plugin.Type.After
            override lateinit var analytics: Analytics
            override fun execute(event: BaseEvent) = event.also { if (it is TrackEvent) events.add(it) }
        })
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        openAsset(app, "a1", ASSETS_AUDIO, "test", server.baseUrl + "media/tone.wav")
        AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
            override fun onReady() { calls.add("ready") }
            override fun onCompleted() { calls.add("completed") }
            override fun onProgress(progress: Int) { calls.add("progress") }
            override fun onPaused() { calls.add("paused") }
            override fun onResumed() { calls.add("resumed") }
            override fun onNotificationDismissed() { calls.add("dismissed") }
            override fun onReleased() { calls.add("released") }
        })
        // Held at the start, moved to 80 % and resumed from the notification: that first tick crosses every
        // milestone at once, then it plays to its end.
        AudioPlayer.pausePlayer()
        await("ready") { "ready" in calls }
        AudioPlayer.seekTo(800)
        val receiver = AudioPlayerReceiver()
        receiver.onReceive(app, Intent(AudioNotification.ACTION_AUDIO_PLAY))
        await("the end") { "completed" in calls }
        assertTrue(calls.indexOf("ready") in 0 until calls.indexOf("completed") && "progress" in calls)
        // Ticks stop with the end of playback, also after a resume.
        val ticks = calls.count { it == "progress" }
        receiver.onReceive(app, Intent(AudioNotification.ACTION_AUDIO_PLAY))
        receiver.onReceive(app, Intent(AudioNotification.ACTION_AUDIO_DISMISS))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ticks, calls.count { it == "progress" })
        openAsset(app, "a2", ASSETS_AUDIO, "test", server.baseUrl + "media/tone.wav")
        AudioPlayer.pausePlayer()
        assertEquals(listOf("paused", "resumed", "resumed", "paused", "dismissed", "released"), calls.filter { it !in setOf("progress", "ready", "completed") })

        await("Segment events") { tracked("Audio Playback Completed").isNotEmpty() }
        val start = tracked("audio_start").first().properties
        assertEquals("\"a1\"", start["audio_uuid"].toString())
        assertEquals("\"0:01\"", start["audio_duration"].toString())
        assertEquals("100", tracked("audio_complete").single().properties["audio_percent"].toString())
        // Each milestone crossed is sent once; 10 goes to Segment only.
        assertEquals(listOf("25", "50", "75"), tracked("audio_progress").map { it.properties["audio_percent"].toString() }.sorted())
        assertEquals(4, tracked("Audio Content Progress").size)
        // Volume in percent of the music stream's maximum, rounded down: 7 of 15.
        assertEquals("46", tracked("Audio Playback Started").first().properties["sound"].toString())
        assertEquals("1", tracked("Audio Content Completed").single().properties["total_length"].toString())
        assertEquals("[\"a1\"]", tracked("Audio Playback Started").first().properties["content_asset_ids"].toString())
        assertEquals("\"a1\"", tracked("Audio Playback Completed").single().properties["content_asset_id"].toString())
    }
}
