/*
 * Holds one shared ExoPlayer for audio cards, relays its state to registered PlayerListener
 * objects and reports playback to Segment and Firebase through AnalyticsCollector. setAudioCard
 * releases any previous player, starts a progress-tracking coroutine and builds a new player that
 * starts as soon as it is ready. togglePlayer, the seek methods and pausePlayer then act on that
 * player. While playing, trackAudio polls the position every 200 ms for listeners and milestone
 * events; pausing cancels the poll and resuming starts a new one, while releasePlayer resets all
 * state.
 */
package com.callavia.android.mediaplayer

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.segment.analytics.kotlin.core.compat.Builders
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import com.callavia.android.AppController
import com.callavia.android.R
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.convertMillisToSec
import com.callavia.android.utilities.formatMillis
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AudioPlayer {
    /**
     * Cleared on every releasePlayer, including the one setAudioCard starts with, so listeners
     * must be added after setAudioCard or they are dropped.
     */
    val listeners: MutableList<PlayerListener> = ArrayList()

    private var player: ExoPlayer? = null
    /**
     * -1 means Content Started has not yet been sent for the current card; otherwise it counts
     * ticks from 0 up to 5 between Content Playing events.
     */
    private var trackerCount = -1
    private var card: Card? = null
    /**
     * Last computed position as a whole percent of duration, compared with the new value on each
     * tick to detect milestone crossings.
     */
    private var playerProgress = 0
    private var tracker: Job? = null

    val duration: Long
        get() = player?.duration ?: 0L

    val isPlaying: Boolean
        get() = player?.isPlaying ?: false

    interface PlayerListener {
        fun onReady() {}
        fun onCompleted() {}
        fun onProgress(progress: Int) {}
        fun onPaused() {}
        fun onResumed() {}
        fun onReleased() {}
        fun onNotificationDismissed() {}
    }

    fun setAudioCard(card: Card, context: Context) {
        // The old player is released before card is replaced, so the Playback Completed event sent
        // by releasePlayer still describes the previous card.
        releasePlayer()
        VideoPlayer.releasePlayer()

        this.card = card

        sendSegmentPlaybackEvent("Audio Playback Started")

        // Dispatchers.Main posts the loop rather than running it inline, so when this is called on
        // the main thread the loop first checks after player is assigned below; if player is still
        // null then, the loop ends at once.
        tracker = CoroutineScope(Dispatchers.Main).launch { trackAudio() }

        try {
            player = ExoPlayer.Builder(context).build()
            // With playWhenReady set, playback begins as soon as prepare has buffered enough,
            // without any call to resumePlayer.
            player?.playWhenReady = true

            val mediaItem = MediaItem.Builder()
                    .setUri(card.resourceUrl)
                    .setMimeType(MimeTypes.AUDIO_WAV)
                    .build()

            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    super.onPlaybackStateChanged(playbackState)
                    when (playbackState) {
                        // Runs each time the state becomes READY, each time sending the Firebase
                        // start event with 0 percent.
                        Player.STATE_READY -> {
                            listeners.forEach { it.onReady() }
                            sendAudioFirebaseEvent(0)
                        }
                        Player.STATE_ENDED -> {
                            listeners.forEach { it.onCompleted() }
                            sendAudioFirebaseEvent(100)
                            sendSegmentContentEvent("Audio Content Completed")
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    error.printStackTrace()
                    sendSegmentPlaybackEvent("Audio Playback Interrupted")
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun addListener(listener: PlayerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    fun togglePlayer() {
        player?.let {
            // Does nothing when no card has been set.
            if (it.isPlaying) pausePlayer()
            else resumePlayer()
        }
    }

    fun seekTo(progress: Int) {
        player?.seekTo(progress.toLong())

        sendSegmentPlaybackEvent("Audio Playback Seek Started")
        sendSegmentPlaybackEvent("Audio Playback Seek Completed")
    }

    fun seekForward() {
        player?.let {
            // Clamps to the end: at 110 s of a 120 s track, adding 15 s would pass the end, so it
            // seeks to 120 s.
            if (it.currentPosition + 15_000L >= it.duration) {
                it.seekTo(it.duration)
            } else {
                it.seekTo(it.currentPosition + 15_000L)
            }

            sendSegmentPlaybackEvent("Audio Playback Seek Started")
            sendSegmentPlaybackEvent("Audio Playback Seek Completed")
        }
    }

    fun seekBack() {
        player?.seekTo(player!!.currentPosition - 15_000L)

        sendSegmentPlaybackEvent("Audio Playback Seek Started")
        sendSegmentPlaybackEvent("Audio Playback Seek Completed")
    }

    /**
     * Cancelling the tracker stops progress and milestone events while paused; trackerCount and
     * playerProgress are kept, so resuming does not resend Content Started.
     */
    fun pausePlayer(
        dismissNotification: Boolean = false
    ) {
        sendSegmentPlaybackEvent("Audio Playback Paused")
        player?.pause()
        tracker?.cancel()

        listeners.forEach { it.onPaused() }
        // The dismiss flag adds a second callback after onPaused.
        if (dismissNotification)
            listeners.forEach { it.onNotificationDismissed() }
    }

    private fun resumePlayer() {
        sendSegmentPlaybackEvent("Audio Playback Resumed")
        // Restarts playback from the paused position, and the new tracker replaces the one
        // cancelled in pausePlayer.
        player?.playWhenReady = true
        tracker = CoroutineScope(Dispatchers.Main).launch { trackAudio() }

        listeners.forEach { it.onResumed() }
    }

    fun releasePlayer() {
        // Playback Completed is only reported when a card was loaded, so a release with nothing
        // loaded sends no event.
        if (card != null)
            sendSegmentPlaybackEvent("Audio Playback Completed")

        card = null
        trackerCount = -1
        playerProgress = 0
        player?.release()
        player = null
        tracker?.cancel()

        // onReleased goes to the current listeners before the list is cleared, so each hears it
        // once and none hear later events.
        listeners.forEach { it.onReleased() }
        listeners.clear()
    }

    // Reports the position to listeners and the progress milestones to analytics, then waits for the next tick,
    // until playback ends
    private suspend fun trackAudio() {
        // Runs until the player is released or reaches STATE_ENDED; cancelling the job also stops
        // it at the delay.
        while (player != null && player?.playbackState != Player.STATE_ENDED) player?.let {
            // The duration is not yet known while preparing, so nothing is reported until it is
            // positive.
            if (it.duration > 0) {
                // From -1 the increment below leaves 0, and from there every fifth 200 ms tick,
                // about once a second, sends Content Playing.
                if (trackerCount == -1)
                    sendSegmentContentEvent("Audio Content Started")

                listeners.forEach { l -> l.onProgress(it.currentPosition.toInt()) }
                val prevProgress = playerProgress
                // For example 30 000 ms of 120 000 ms gives 25.
                playerProgress = (it.currentPosition.toInt() * 100) / it.duration.toInt()
                // Every fifth tick reports that playback is still going on
                if (++trackerCount == 5) {
                    trackerCount = 0
                    sendSegmentContentEvent("Audio Content Playing")
                }
                // Each milestone fires only when this tick crosses it from below, so a seek from 5
                // to 60 percent sends the 10, 25 and 50 events in one tick, and seeking back under
                // a threshold lets it fire again.
                if (playerProgress >= 10 && prevProgress < 10)
                    sendSegmentContentEvent("Audio Content Progress")
                if (playerProgress >= 25 && prevProgress < 25) {
                    sendSegmentContentEvent("Audio Content Progress")
                    sendAudioFirebaseEvent(25)
                }
                if (playerProgress >= 50 && prevProgress < 50) {
                    sendSegmentContentEvent("Audio Content Progress")
                    sendAudioFirebaseEvent(50)
                }
                if (playerProgress >= 75 && prevProgress < 75) {
                    sendSegmentContentEvent("Audio Content Progress")
                    sendAudioFirebaseEvent(75)
                }
            }

            delay(200)
        }
    }

    /**
     * The percentage picks the Firebase event name: 0 is start, 100 is complete and any other
     * value is progress.
     */
    private fun sendAudioFirebaseEvent(percentage: Int) {
        val bundle = Bundle()
        bundle.putString("audio_current_time", formatMillis(player?.currentPosition ?: 0))
        bundle.putString("audio_uuid", card?.uuid ?: "")
        bundle.putString("audio_duration", formatMillis(player?.duration ?: 0))
        bundle.putInt("audio_percent", percentage)
        bundle.putString("audio_provider", card?.provider ?: "")
        bundle.putString("audio_title", card?.title ?: "")
        bundle.putString("audio_url", card?.resourceUrl ?: "")
        bundle.putString("visible", "YES")

        when (percentage) {
            0 -> AnalyticsCollector.sendFirebaseEvent("audio_start", bundle)
            100 -> AnalyticsCollector.sendFirebaseEvent("audio_complete", bundle)
            else -> AnalyticsCollector.sendFirebaseEvent("audio_progress", bundle)
        }
    }

    private fun sendSegmentContentEvent(event: String) {
        var percentage = 0
        // When player is null, the null duration is not 0L, so this branch still runs and gives 0
        // * 100 / 1 = 0.
        if (player?.duration != 0L)
            percentage = (player?.currentPosition?.toInt() ?: 0) * 100 / (player?.duration?.toInt() ?: 1)

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Falls back to today's date when no card or card date is set.
        val airdate = sdf.format(card?.date ?: Date())

        val propertiesMap = Builders.buildJsonObject {
            it.put("session_id", AppController.sessionId)
            it.put("asset_id", card?.uuid ?: "")
            it.put("url", card?.resourceUrl ?: "")
            it.put("title", card?.title ?: "")
            it.put("description", card?.summary ?: "")
            it.put("publisher", card?.source ?: "")
            it.put("keywords", card?.keywordsList?.toJsonElement() ?: listOf<String>().toJsonElement())
            it.put("position", convertMillisToSec(player?.currentPosition ?: 0))
            it.put("total_length", convertMillisToSec(player?.duration ?: 0))
            it.put("percentage", percentage)
            it.put("channel", AppController.appContext.getString(R.string.app_name))
            it.put("airdate", airdate)
            it.put("platform", "app")
            it.put("livestream", false)
        }

        AnalyticsCollector.sendSegmentEvent(event, propertiesMap)
    }

    private fun sendSegmentPlaybackEvent(event: String) {
        val am = AppController.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        // Volume as a whole percent of the music stream's maximum, for example 7 of 15 gives 46.
        val volume = (currentVolume / maxVolume * 100).toInt()

        val propertiesMap = Builders.buildJsonObject {
            it.put("session_id", AppController.sessionId)
            it.put("audio_player", "ExoPlayer")
            it.put("sound", volume)
            it.put("platform", "app")
            it.put("livestream", false)

            val assetId = card?.uuid ?: ""

            // The start event carries a list of asset ids, the other events a single one
            if (event == "Audio Playback Started")
                it.put("content_asset_ids", listOf(assetId).toJsonElement())
            else
                it.put("content_asset_id", assetId)
        }

        AnalyticsCollector.sendSegmentEvent(event, propertiesMap)
    }
}
