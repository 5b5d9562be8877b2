// Stand-in for Customer.io's push module (io.customer.android:messaging-push-fcm), which is not served:
// only the two calls MyFirebaseMessagingService makes. There is no Customer.io server here, so the device
// token is kept locally and a message counts as Customer.io's when it carries its delivery id.
package io.customer.messagingpush

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class CustomerIOFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        var deviceToken: String? = null
            private set

        /** True when the message was sent by Customer.io. */
        fun onMessageReceived(context: Context, remoteMessage: RemoteMessage): Boolean =
            remoteMessage.data.containsKey("CIO-Delivery-ID")

        fun onNewToken(context: Context, token: String) {
            deviceToken = token
        }
    }
}
