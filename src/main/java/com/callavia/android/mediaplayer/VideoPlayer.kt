package com.callavia.android.mediaplayer

import androidx.media3.common.Player

/**
 * Holds the video player that is playing, if any, so that starting audio can stop it.
 */
object VideoPlayer {
    var player: Player? = null

    fun releasePlayer() {
        player?.release()
        player = null
    }
}
