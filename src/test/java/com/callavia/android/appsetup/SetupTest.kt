package com.callavia.android.appsetup

import android.graphics.Color
import android.os.Looper
import android.widget.EditText
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.LivestreamConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.fragment.ManageAccountFragment
import com.callavia.android.sections.fragments.SectionsFragment
import com.callavia.android.onboarding.OnboardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer
import java.io.File

/** Job 3: admin settings, configs loaded from the news server, the next screen; a refused call offers a retry. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = NewsServer.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun firstSetupLoadsConfigsThenOnboarding() {
        val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val dialog = await { activity.supportFragmentManager.findFragmentByTag("admin") as? DialogAdminSetup }
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.etProfile).setText("demo")
        view.findViewById<EditText>(R.id.etUrl).setText(server.baseUrl.removeSuffix("/"))
        view.findViewById<EditText>(R.id.etServiceKey).setText("demokey")
        view.findViewById<EditText>(R.id.etSecret).setText("demosecret")
        view.findViewById<android.view.View>(R.id.bOk).performClick()
        assertEquals(server.baseUrl, Prefs.adminBaseUrl)
        assertEquals("DEMOKEY", Prefs.adminServiceKey)

        val next = await { shadowOf(activity).nextStartedActivity }
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        assertEquals(Color.parseColor("#1A3D6D"), CustomizationConfig.buttonColor)
        assertEquals(listOf("breaking", "sports", "weather"), NotificationConfig.notificationTopics.map { it.id })
        assertEquals(2, LivestreamConfig.schedule.size)
    }

    @Test
    fun refusedSecretShowsRetry() {
        Prefs.adminBaseUrl = server.baseUrl
        Prefs.adminProfile = "demo"
        Prefs.adminServiceKey = "DEMOKEY"
        Prefs.adminSecret = "WRONG"
        val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val dialog = await { activity.supportFragmentManager.findFragmentByTag("dialog") as? DialogSimpleMessage }
        assertEquals(activity.getString(R.string.retry), dialog.binding.bYes.text.toString())
        Prefs.adminSecret = "DEMOSECRET"
        dialog.binding.bYes.performClick()
        val next = await { shadowOf(activity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
    }

    @Test
    fun mainActivityTabs() {
        Prefs.setProfileConfig(File("stubs/data/news/config/demo.json").readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val current = { shadowOf(Looper.getMainLooper()).idle(); activity.supportFragmentManager.findFragmentById(R.id.flContainer) }
        assertEquals(SectionsFragment::class.java, current()?.javaClass)
        activity.findViewById<android.view.View>(R.id.bAccount).performClick()
        assertEquals(ManageAccountFragment::class.java, current()?.javaClass)
        activity.findViewById<android.view.View>(R.id.bSections).performClick()
        assertEquals(SectionsFragment::class.java, current()?.javaClass)
    }
}
