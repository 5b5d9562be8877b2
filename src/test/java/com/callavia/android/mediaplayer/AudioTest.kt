/*
 * Plays one audio search result in MainActivity under Robolectric against the stub news server. It
 * records AudioPlayer callbacks in calls and checks the media notification's inflated remote views
 * and the Segment events. The server starts in the field initializer, together with clearing
 * ProfileConfig. tearDown releases the player first, because AudioPlayer is reached without an
 * instance and its state outlives the test object. The test's steps depend on one another in
 * order: permission denied, then granted, pause, seek, resume, dismissal, and a last tap.
 */
package com.callavia.android.mediaplayer

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.await
import com.callavia.android.segmentEvents
import com.callavia.android.startNewsServer
import com.segment.analytics.kotlin.core.TrackEvent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Audio: an audio search result plays its media to its end, asks for the notification permission, posts
 * its notification, answers the notification's buttons, is released by the next one and reports its events. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val server = startNewsServer().also { ProfileConfig.clearData() }
    /**
     * Listener callbacks append while the test reads; a copy-on-write list lets both happen
     * without a concurrent modification error.
     */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Filled at the start of the test from segmentEvents.
     */
    private var events = listOf<TrackEvent>()

    @After
    fun tearDown() {
        AudioPlayer.releasePlayer()
        server.stop()
    }

    private fun tracked(name: String) = events.filter { it.event == name }

    @Test
    fun playsAnswersTheNotificationAndReports() {
        val app = RuntimeEnvironment.getApplication()
        events = segmentEvents()
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<SearchView>(R.id.searchView).setQuery("brief", true)
        // All asset types.
        await(50) { activity.findViewById<RecyclerView>(R.id.rvAssetTypes)?.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        val results = activity.findViewById<RecyclerView>(R.id.rvSearchItems)
        val title = "Morning brief: budget vote and festival weekend"
        // The result is found by its title among the rows currently laid out.
        val result = await(50) {
            (0 until results.childCount).map { results.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvTitle).text.toString() == title }
        }
        val tap = { result.performClick() }

        // Asked the first time; denied, the next tap offers the settings. Each tap plays it anew; the last one is
        // held at its start.
        tap()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The denial makes the next tap offer the settings, and that dialog is checked further on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        tap()
        // Granted: the notification shows the title and the button the player's state calls for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tap()
        // Registered after the third tap, so only that playback's callbacks and later ones are
        // recorded.
        AudioPlayer.addListener(object : AudioPlayer.PlayerListener {
            override fun onReady() { calls.add("ready") }
            override fun onCompleted() { calls.add("completed") }
            override fun onProgress(progress: Int) { calls.add("progress") }
            override fun onPaused() { calls.add("paused") }
            override fun onResumed() { calls.add("resumed") }
            override fun onNotificationDismissed() { calls.add("dismissed") }
            override fun onReleased() { calls.add("released") }
        })
        AudioPlayer.pausePlayer()
        val settings = await {
            (activity.supportFragmentManager.findFragmentByTag("dialog") as? DialogSimpleMessage)?.takeIf { it.view != null }
        }
        assertEquals(activity.getString(R.string.notification_permission_was_denied), settings.binding.tvHeader.text.toString())
        settings.dismiss()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each call re-inflates the first notification's content RemoteViews into a new
        // FrameLayout, so it shows the notification as it is at that moment.
        val shown = { notifications.getNotification(0).contentView.apply(app, FrameLayout(app)) }
        val button = { shown().findViewById<ImageView>(R.id.notif_play) }
        // The resource id the button's drawable was created from.
        val icon = { shadowOf(button().drawable).createdFromResId }
        assertEquals(title, shown().findViewById<TextView>(R.id.notif_title).text.toString())

        // Moved to 80 % and resumed from the notification: that first tick crosses every milestone at once, then it
        // plays to its end.
        await(50) { calls.takeIf { "ready" in it } }
        // Paused, so the button offers play.
        assertEquals(R.drawable.ic_play, icon())
        AudioPlayer.seekTo(800)
        button().performClick()
        await(50) { calls.takeIf { "completed" in it } }
        assertEquals(R.drawable.ic_pause, icon())
        assertTrue(calls.indexOf("ready") in 0 until calls.indexOf("completed") && "progress" in calls)
        // Ticks stop with the end of playback, also after a resume.
        val ticks = calls.count { it == "progress" }
        // A second resume, after playback has ended.
        button().performClick()
        await(50) { calls.takeIf { it.count { call -> call == "resumed" } == 2 } }
        // The delete intent is what the system sends when the notification is swiped away.
        notifications.getNotification(0).deleteIntent.send()
        await(50) { calls.takeIf { "dismissed" in it } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second of idling adds no ticks once playback has ended.
        assertEquals(ticks, calls.count { it == "progress" })
        tap()
        AudioPlayer.pausePlayer()
        // Only the state callbacks are compared, in their order.
        assertEquals(listOf("paused", "resumed", "resumed", "paused", "dismissed", "released"), calls.filter { it !in setOf("progress", "ready", "completed") })

        await(50) { tracked("Audio Playback Completed").takeIf { it.isNotEmpty() } }
        val start = tracked("audio_start").first().properties
        assertEquals("\"aud-morning-brief\"", start["audio_uuid"].toString())
        assertEquals("\"$title\"", start["audio_title"].toString())
        // The duration is written as minutes and seconds.
        assertEquals("\"0:01\"", start["audio_duration"].toString())
        assertEquals("100", tracked("audio_complete").single().properties["audio_percent"].toString())
        // Each milestone crossed is sent once; 10 goes to Segment only.
        assertEquals(listOf("25", "50", "75"), tracked("audio_progress").map { it.properties["audio_percent"].toString() }.sorted())
        // Three audio_progress events plus the 10 milestone make 4.
        assertEquals(4, tracked("Audio Content Progress").size)
        // Volume in percent of the music stream's maximum, rounded down: 7 of 15.
        assertEquals("46", tracked("Audio Playback Started").first().properties["sound"].toString())
        // One second in total, matching the "0:01" duration.
        assertEquals("1", tracked("Audio Content Completed").single().properties["total_length"].toString())
        assertEquals("[\"aud-morning-brief\"]", tracked("Audio Playback Started").first().properties["content_asset_ids"].toString())
    }
}
