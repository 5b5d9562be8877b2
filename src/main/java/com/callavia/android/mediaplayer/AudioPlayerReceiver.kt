package com.callavia.android.mediaplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the audio notification's play button and its dismissal. The notification is redrawn by
 * the AudioPlayer listeners (onPaused / onResumed), not here.
 */
class AudioPlayerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AudioNotification.ACTION_AUDIO_PLAY -> AudioPlayer.togglePlayer()
            AudioNotification.ACTION_AUDIO_DISMISS -> {
                AudioPlayer.pausePlayer(dismissNotification = true)
                AudioNotification.dismissNotification(context)
            }
        }
    }
}
