/*
 * Exercises push notifications under Robolectric against a stub news server. It covers the
 * onboarding screen's topic switches, a push message that arrives while MainActivity is in front,
 * and the notification permission flow. Each test starts a fresh server and clears ProfileConfig,
 * and tearDown stops the server. Results are read from the server's own subscription list, from
 * the Segment events collected by segmentEvents, and from the dialogs and intents the activities
 * produce.
 */
package com.callavia.android.mainactivity

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.segmentEvents
import com.callavia.android.startNewsServer
import com.callavia.android.call
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.ASSET_ID
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.base.MyFirebaseMessagingService
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.customer.messagingpush.CustomerIOFirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer

/** The onboarding screen's topic switches subscribe and unsubscribe on the news server; push messages
 * and the notification permission. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = startNewsServer()
        ProfileConfig.clearData()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun topicSwitchesSubscribe() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val topics = await(20) { activity.supportFragmentManager.findFragmentById(R.id.fTopics)?.view as? RecyclerView }
        // Turns the switch in the row at position on or off while it is pressed, then waits until
        // NotificationConfig agrees. The same position indexes both the list and
        // notificationTopics.
        fun toggle(position: Int, on: Boolean) {
            await(20) { topics.findViewHolderForAdapterPosition(position) }.itemView
                .findViewById<SwitchCompat>(R.id.swSubscribe).apply { isPressed = true; isChecked = on }
            await(20) { NotificationConfig.isTopicSubscribed(NotificationConfig.notificationTopics[position]).takeIf { it == on } }
        }
        // Asks the server which topics the stored token holds and pulls each "id" value out of the
        // JSON with a regex, in the server's order.
        fun subscribed() = Regex("\"id\":\"(\\w+)\"").findAll(server.call("push/topics/?token=" + Prefs.getFirebaseToken()))
            .map { it.groupValues[1] }.toList()

        // No token is registered yet: the first switch registers Firebase's token (the server refuses a
        // subscription of an unknown token), then subscribes.
        toggle(0, true)
        // The stored token is the one FirebaseMessaging reports.
        assertEquals(FirebaseMessaging.getInstance().token.result, Prefs.getFirebaseToken())
        toggle(1, true)
        // Topics 0 and 1 on give "breaking" and "sports"; turning topic 0 off then leaves
        // "sports".
        assertEquals(listOf("breaking", "sports"), subscribed())
        toggle(0, false)
        assertEquals(listOf("sports"), subscribed())

        activity.findViewById<Button>(R.id.bContinue).performClick()
        // Continue moves on to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /**
     * Waits for a dialog tagged "dialog" that has a view and differs from old, so a second
     * message's dialog is not mistaken for the first.
     */
    private fun MainActivity.dialog(old: DialogSimpleMessage? = null) = await(20) {
        (supportFragmentManager.findFragmentByTag("dialog") as? DialogSimpleMessage)?.takeIf { it !== old && it.view != null }
    }

    /** A push message while the app is in front offers its asset; dismissing it is reported. */
    @Test
    fun pushMessageInFrontOffersTheAsset() {
        val events = segmentEvents()
        // The properties of the first event with that name, once it has been recorded.
        fun event(name: String) = await(20) { events.find { it.event == name } }.properties
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("app").setMessageId("m-1").setData(mapOf("asset_title" to "Council budget",
            "asset_id" to "art-council-budget", "asset_type" to "article", "url" to server.baseUrl)).build()

        service.onMessageReceived(message)
        val first = activity.dialog()
        assertEquals("Council budget", first.binding.tvMessage.text.toString())
        // Property values are JSON, so strings compare with their quotes.
        assertEquals("\"art-council-budget\"", event("app_notification_foreground")["asset_id"].toString())
        first.binding.bNo.performClick()
        assertEquals("\"m-1\"", event("app_notification_foreground_dismiss")["notification_message_id"].toString())
        assertTrue(event("app_notification_foreground_dismiss").containsKey("device_time"))

        // The same message again raises a new dialog; accepting it opens the article with its id.
        service.onMessageReceived(message)
        activity.dialog(first).binding.bYes.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, opened.component?.className)
        assertEquals("art-council-budget", opened.getStringExtra(ASSET_ID))

        service.onNewToken("token-2")
        // A new token reaches the Customer.io messaging service's deviceToken.
        assertEquals("token-2", CustomerIOFirebaseMessagingService.deviceToken)
    }

    /** The notification permission is asked and the answer reported; after a denial the app's
     * notification settings are offered. */
    @Test
    fun notificationPermissionAskedThenSettingsOffered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        activity.checkNotificationPermission { answers.add(it) }
        val request = shadowOf(activity).lastRequestedPermission
        // The first check requests POST_NOTIFICATIONS, and the denial that follows is answered
        // false.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        activity.checkNotificationPermission { answers.add(it) }
        // After the denial a dialog is shown instead of a request; accepting it opens this
        // package's notification settings.
        activity.dialog().binding.bYes.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.checkNotificationPermission { answers.add(it) }
        // Denied, still false when the settings are offered, then true once granted.
        assertEquals(listOf(false, false, true), answers)
    }
}
