/*
 * Runs SetupActivity under Robolectric against a NewsServer started before and stopped after each
 * test. Each test first puts state in place through Prefs, DbUtil, UserProfile or direct calls to
 * the server. It then launches the activity and uses await, whose result the tests treat as
 * non-null, to wait for a dialog fragment or the next started activity. Only after that does it
 * check the stored settings, the loaded configs or the server's state. The helpers keep this
 * order: storeSettings before launch, and message to read the retry or update dialog registered
 * under the tag "dialog".
 */
package com.callavia.android.appsetup

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.EditText
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.call
import com.callavia.android.signIn
import com.callavia.android.storeAdminSettings
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.LivestreamConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.Bookmark
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.onboarding.OnboardingActivity
import com.callavia.android.user.UserProfile
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer

/** Setup: admin settings, configs loaded from the news server, the next screen; a refused or failed call offers a
 * retry, a profile needing a newer app an update. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * Declared var because the failed-load test stops this server and starts a replacement on
     * another port; tearDown stops whichever one is current at that point.
     */
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = NewsServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun firstSetupLoadsConfigsThenOnboarding() {
        // The screen is turned while the settings dialog is open: the one dialog it shows then saves and loads.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup()
        // The test waits for the "admin" fragment before recreating, so the dialog already exists
        // when the screen turns. After recreation, singleOrNull gives null both when no
        // DialogAdminSetup is attached and when two are, so only a single dialog satisfies the
        // wait.
        await { setup.get().supportFragmentManager.findFragmentByTag("admin") }
        val activity = setup.recreate().get()
        val dialog = await { activity.supportFragmentManager.fragments.filterIsInstance<DialogAdminSetup>().singleOrNull() }
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.etProfile).setText("demo")
        // The URL is typed without its trailing slash, yet Prefs is expected to hold
        // server.baseUrl, which ends in "/".
        view.findViewById<EditText>(R.id.etUrl).setText(server.baseUrl.removeSuffix("/"))
        view.findViewById<EditText>(R.id.etServiceKey).setText("demokey")
        view.findViewById<EditText>(R.id.etSecret).setText("demosecret")
        view.findViewById<android.view.View>(R.id.bOk).performClick()
        assertEquals(server.baseUrl, Prefs.adminBaseUrl)
        // The key and secret were typed in lower case and are expected in upper case, matching the
        // server's accepted credentials.
        assertEquals("DEMOKEY", Prefs.adminServiceKey)
        assertEquals("DEMOSECRET", Prefs.adminSecret)

        // On this first setup the next screen is onboarding. The other tests store their settings
        // before launch and expect MainActivity instead.
        val next = await { shadowOf(activity).nextStartedActivity }
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        // These configs are checked only once the next activity has started, because the load that
        // fills them comes before that step.
        assertEquals(Color.parseColor("#1A3D6D"), CustomizationConfig.buttonColor)
        assertEquals(listOf("breaking", "sports", "weather"), NotificationConfig.notificationTopics.map { it.id })
        assertEquals(2, LivestreamConfig.schedule.size)
    }

    /**
     * The defaults give the demo profile and the accepted secret. Tests pass a wrong secret or
     * another profile to reach the retry and update dialogs.
     */
    private fun storeSettings(profile: String = "demo", secret: String = "DEMOSECRET") {
        storeAdminSettings(server, secret)
        Prefs.adminProfile = profile
    }

    private fun launch() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    /**
     * Passing the previous dialog skips that instance while it is still registered under "dialog",
     * so the wait ends only on the replacement shown after a retry.
     */
    private fun SetupActivity.message(old: DialogSimpleMessage? = null) = await {
        (supportFragmentManager.findFragmentByTag("dialog") as? DialogSimpleMessage)?.takeIf { it !== old && it.view != null }
    }

    /** A refused secret, retried once the server is gone too, then corrected in the settings dialog with another URL. */
    @Test
    fun failedLoadIsRetriedOrItsSettingsCorrected() {
        // With a wrong secret, every webservice call is answered 401, so the load is refused and
        // the dialog offers Retry.
        storeSettings(secret = "WRONG")
        val activity = launch()
        val refused = activity.message()
        assertEquals(activity.getString(R.string.retry), refused.binding.bYes.text.toString())
        // Only its buttons close it, and its layout shows on a clear window with no title bar.
        assertFalse(refused.isCancelable)
        val window = refused.requireDialog().window!!
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE))
        assertEquals(Color.TRANSPARENT, (window.decorView.background as ColorDrawable).color)
        // The server is stopped before Retry is pressed, so the second attempt fails to connect
        // instead of being refused, and it shows a new dialog.
        server.stop()
        refused.binding.bYes.performClick()
        val stopped = activity.message(refused)
        // Pressing No opens the admin settings, filled with the stored values: the URL with its
        // slash, the key in upper case and the secret that is still wrong.
        stopped.binding.bNo.performClick()
        val settings = await { (activity.supportFragmentManager.findFragmentByTag("admin") as? DialogAdminSetup)?.view }
        val field = { id: Int -> settings.findViewById<EditText>(id) }
        assertEquals(listOf("demo", server.baseUrl, "DEMOKEY", "WRONG"),
            listOf(R.id.etProfile, R.id.etUrl, R.id.etServiceKey, R.id.etSecret).map { field(it).text.toString() })
        // The new server is on a different free port, so both the URL and the secret must change
        // before the next load can succeed.
        server = NewsServer.start()
        field(R.id.etUrl).setText(server.baseUrl)
        field(R.id.etSecret).setText("demosecret")
        settings.findViewById<android.view.View>(R.id.bOk).performClick()
        val next = await { shadowOf(activity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
    }

    @Test
    fun newerMinimumVersionShowsUpdate() {
        // This profile's config asks for a newer app, so the dialog offers Update instead of
        // Retry.
        storeSettings(profile = "needs-update")
        val activity = launch()
        val dialog = activity.message()
        assertEquals(activity.getString(R.string.update), dialog.binding.bYes.text.toString())
        dialog.binding.bYes.performClick()
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    /** Profile, main config, schedule, topics and bookmarks all finish before the main screen opens. */
    @Test
    fun loadReconcilesTopicsAndSyncsBookmarks() {
        storeSettings()
        // device-1 is registered and subscribed to breaking and traffic, and Prefs holds device-1
        // plus an unsubscribe time of 1 for breaking, so the load has stale state to reconcile.
        server.call("push/register/", """{"token":"device-1"}""")
        listOf("breaking", "traffic").forEach { server.call("push/subscribe/", """{"token":"device-1","topicId":"$it"}""") }
        Prefs.setFirebaseToken("device-1")
        Prefs.saveUnsubscribeTopicTime("breaking", 1)
        val token = server.signIn()
        UserProfile.signIn(token, "Reader", "u-1001")
        server.call("user/bookmarks/", """{"id":"vid-river-festival","title":"Festival","contentType":"video"}""", token)
        // "art-council-budget" exists only locally and should be uploaded, "gone" exists only
        // locally and should be dropped, and "vid-river-festival" exists only on the server and
        // should be downloaded.
        DbUtil.saveBookmark(Bookmark("art-council-budget", "Budget", null, null, "article", null, false), false)
        DbUtil.saveBookmark(Bookmark("gone", "Removed elsewhere", null, null, "article", null, true), false)
        // The lambda reads Prefs' token each time it runs, so it picks up the token the load
        // switched to.
        val topics = { Gson().fromJson(server.call("push/topics/?token=" + Prefs.getFirebaseToken()), Array<NotificationTopic>::class.java).map { it.id } }
        // Each call is a fresh setup run that must end on MainActivity.
        fun load() = shadowOf(launch()).let { setup -> await { setup.nextStartedActivity } }
            .let { assertEquals(MainActivity::class.java.name, it.component?.className) }

        load()
        // Firebase now gives another token than the one registered: the subscriptions moved to it.
        assertNotEquals("device-1", Prefs.getFirebaseToken())
        // breaking is among the demo config's topics (see the first test), so it stays subscribed
        // and its time is cleared. traffic is not among them, so it is marked with the current
        // time.
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("breaking"))
        assertTrue(Prefs.getUnsubscribeTopicTime("traffic") > 0)
        assertEquals(listOf("breaking", "traffic"), topics())
        // After the sync, two bookmarks remain and both are marked synced, which means "gone" was
        // removed.
        assertEquals(setOf("art-council-budget", "vid-river-festival"), DbUtil.getBookmarks().filter { it.synced }.map { it.id }.toSet())
        assertEquals(2, DbUtil.getBookmarks().size)
        assertTrue(server.call("user/bookmarks/?list=article", token = token).contains("art-council-budget"))

        // A topic left out of the config is kept while it has been marked for less than 24 hours.
        // At 23 h it stays; at 24 h the next load unsubscribes it and resets its time to 0.
        Prefs.saveUnsubscribeTopicTime("traffic", System.currentTimeMillis() - 23 * 3600_000L)
        load()
        assertEquals(listOf("breaking", "traffic"), topics())
        Prefs.saveUnsubscribeTopicTime("traffic", System.currentTimeMillis() - 24 * 3600_000L)
        load()
        assertEquals(listOf("breaking"), topics())
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("traffic"))
    }
}
