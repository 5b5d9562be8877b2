package com.callavia.android.appsetup.config

import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.articledetail.model.Article
import java.util.concurrent.ConcurrentHashMap

/**
 * The profile's push topics, and the ones this device is subscribed to (ids compared ignoring
 * case, as the news server does).
 */
object NotificationConfig {
    private val subscribed = ConcurrentHashMap.newKeySet<String>()

    val notificationTopics: List<NotificationTopic>
        get() = ProfileConfig.profile.notificationTopics.orEmpty()

    fun addSubscribedTopic(topic: NotificationTopic) {
        subscribed.add(topic.id.lowercase())
    }

    fun removeSubscribedTopic(topic: NotificationTopic) {
        subscribed.remove(topic.id.lowercase())
    }

    fun isTopicSubscribed(topic: NotificationTopic): Boolean = subscribed.contains(topic.id.lowercase())

    /** Topics whose id is one of the article's section tags, optionally only those not subscribed. */
    fun getNotificationPromptsForArticle(article: Article, onlyUnsubscribed: Boolean): List<NotificationTopic> =
        notificationTopics.filter { topic ->
            article.sectionTags.any { it.equals(topic.id, true) } &&
                !(onlyUnsubscribed && isTopicSubscribed(topic))
        }
}
