/*
 * Builds and posts the audio player's status-bar notification, a custom layout showing the current
 * title and a play or pause icon. Its play button sends a broadcast to AudioPlayerReceiver with
 * ACTION_AUDIO_PLAY, and swiping it away sends ACTION_AUDIO_DISMISS. createNotification records
 * the playing flag and title in the object's fields, then hands posting to the activity's
 * permission check. showNotification reads those fields back, so the last values passed are what
 * the next post shows, and dismissNotification removes it again.
 */
package com.callavia.android.mediaplayer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.callavia.android.R
import com.callavia.android.base.BaseActivity

object AudioNotification {
    const val ACTION_AUDIO_PLAY = "ACTION_PLAY"
    const val ACTION_AUDIO_DISMISS = "ACTION_DISMISS"

    private const val NOTIFICATION_CHANNEL_ID = "CHANNEL_AUDIO"
    private const val NOTIFICATION_CHANNEL_NAME = "AUDIO PLAYER"

    private var isPlaying = false
    private var text = ""

    fun createNotification(activity: BaseActivity, isPlaying: Boolean, text: String) {
        this.isPlaying = isPlaying
        // An empty text keeps the previously stored title, so a caller that only changes the play
        // state can pass an empty string.
        if (text.isNotEmpty())
            this.text = text

        activity.checkNotificationPermission { showNotification(activity) }
    }

    @SuppressLint("MissingPermission")
    private fun showNotification(activity: Activity) {
        val notificationLayout =
            RemoteViews(activity.packageName, R.layout.status_bar_player)
        notificationLayout.setTextViewText(R.id.notif_title, text)
        // Shows the pause icon while playing and the play icon while paused, so the button offers
        // the opposite of the current state.
        notificationLayout.setImageViewResource(R.id.notif_play, if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        val bitmap = BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher)

        val notificationManager = NotificationManagerCompat.from(activity)

        val playIntent = Intent(activity, AudioPlayerReceiver::class.java).setAction(ACTION_AUDIO_PLAY)
        val playPendingIntent = PendingIntent.getBroadcast(activity, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Notification channels exist only from Android O; each post re-creates the channel under
        // the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat
                .Builder(activity, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(text)
                .setContentText("")
                .setLargeIcon(bitmap)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCustomBigContentView(notificationLayout)
                .setCustomContentView(notificationLayout)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDeleteIntent(createOnDismissedIntent(activity))
                .build()

        notificationLayout.setOnClickPendingIntent(R.id.notif_play, playPendingIntent)

        // The permission is checked again here before posting, apart from the activity-level check
        // that led to this call.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            notificationManager.notify(0, notification)
    }

    fun dismissNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels every notification this app has posted, not only the player one.
        notificationManager.cancelAll()
    }

    private fun createOnDismissedIntent(context: Context): PendingIntent {
        val intent = Intent(context, AudioPlayerReceiver::class.java)
        intent.action = ACTION_AUDIO_DISMISS
        // Request code 0 is shared with the play intent, but the differing action keeps the two
        // PendingIntents separate.
        return PendingIntent.getBroadcast(context.applicationContext,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE)
    }
}
