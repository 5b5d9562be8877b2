/*
 * Receives Firebase push messages and new tokens and hands each one to the Customer.io SDK first.
 * For a message with a non-empty data map it then logs an app_notification_foreground analytics
 * event and sends a local broadcast with action REMOTE_MESSAGE, carrying the title, asset id,
 * asset type, url and the analytics bundle.
 */
package com.callavia.android.base

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.getUTCTimestamp

import io.customer.messagingpush.CustomerIOFirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Pass the message to Customer.io SDK
        CustomerIOFirebaseMessagingService.onMessageReceived(this.applicationContext, remoteMessage)

        // Any exception while logging or broadcasting is only printed, so one bad message does not
        // crash the service.
        try {
            val TAG = "RemoteMessage"
            Log.d(TAG, remoteMessage.data.toString())

            // Check if message contains a data payload.
            if (!remoteMessage.data.isNullOrEmpty()){
                //analytic event
                val analyticsPayload = Bundle()
                // Missing keys become empty strings here, while the intent extras below get null
                // for the same missing keys.
                analyticsPayload.putString("notification_message_name", remoteMessage.data["asset_title"] ?: "")
                analyticsPayload.putString("asset_id", remoteMessage.data["asset_id"] ?: "")
                analyticsPayload.putString("device_time", getUTCTimestamp())
                analyticsPayload.putString("notification_message_id", remoteMessage.messageId ?: "")
                AnalyticsCollector.sendFirebaseEvent("app_notification_foreground", analyticsPayload)

                val intent = Intent(REMOTE_MESSAGE)
                intent.putExtra("title", remoteMessage.data["asset_title"])
                intent.putExtra("asset_id", remoteMessage.data["asset_id"])
                intent.putExtra("asset_type", remoteMessage.data["asset_type"])
                intent.putExtra("url", remoteMessage.data["url"])
                intent.putExtra(ASSET_BUNDLE_DATA, analyticsPayload)
                // LocalBroadcastManager delivers only to receivers registered in this app process;
                // with none registered the message is dropped.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }

        }catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Each new token is only passed on to Customer.io; nothing else here stores or sends it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Pass the token to Customer.io SDK.
        CustomerIOFirebaseMessagingService.onNewToken(this.applicationContext, token)
    }
}
