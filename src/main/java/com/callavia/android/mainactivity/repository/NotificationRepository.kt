package com.callavia.android.mainactivity.repository

import com.android.volley.RequestQueue
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.sections.newsCall
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.tasks.await

/**
 * Push topic subscriptions of this device's Firebase token on the news server. A token must be registered
 * before it can subscribe.
 */
class NotificationRepository @Inject constructor(private val requestQueue: RequestQueue) {

    suspend fun getFirebaseToken(): String = FirebaseMessaging.getInstance().token.await()

    suspend fun registerFirebaseToken(token: String) = post("push/register/", mapOf("token" to token))

    /** Moves the subscriptions of [oldToken] to [token]. */
    suspend fun updateFirebaseToken(oldToken: String, token: String) =
        post("push/update/", mapOf("oldToken" to oldToken, "token" to token))

    suspend fun getSubscribedTopics(token: String): List<NotificationTopic> =
        Gson().fromJson(requestQueue.newsCall("push/topics/", mapOf("token" to token)), Array<NotificationTopic>::class.java)
            .toList()

    suspend fun subscribe(token: String, topicId: String) = post("push/subscribe/", mapOf("token" to token, "topicId" to topicId))

    suspend fun unsubscribe(token: String, topicId: String) =
        post("push/unsubscribe/", mapOf("token" to token, "topicId" to topicId))

    /** True when the server accepted the call. */
    private suspend fun post(path: String, body: Map<String, String>): Boolean = try {
        requestQueue.newsCall(path, body = body)
        true
    } catch (e: IOException) {
        false
    }
}
