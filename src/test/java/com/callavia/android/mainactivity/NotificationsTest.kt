package com.callavia.android.mainactivity

import android.os.Looper
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer

/** Job 10: the onboarding screen's topic switches subscribe and unsubscribe on the news server. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = NewsServer.start()
        Prefs.adminBaseUrl = server.baseUrl
        Prefs.adminServiceKey = "DEMOKEY"
        Prefs.adminSecret = "DEMOSECRET"
        Prefs.setProfileConfig(File("stubs/data/news/config/demo.json").readText())
        ProfileConfig.clearData()
    }

    @After
    fun tearDown() = server.stop()

    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun call(path: String, body: String? = null): String {
        val connection = URL(server.baseUrl + "tncms/webservice/v1/" + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Basic REVNT0tFWTpERU1PU0VDUkVU")
        body?.let { text -> connection.doOutput = true; connection.outputStream.use { it.write(text.toByteArray()) } }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun topicSwitchesSubscribe() {
        call("push/register/", """{"token":"device-1"}""")
        Prefs.setFirebaseToken("device-1")
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val topics = await { activity.supportFragmentManager.findFragmentById(R.id.fTopics)?.view as? RecyclerView }
        fun toggle(on: Boolean) = await { topics.findViewHolderForAdapterPosition(0) }.itemView
            .findViewById<SwitchCompat>(R.id.swSubscribe).apply { isPressed = true; isChecked = on }
        val breaking = NotificationConfig.notificationTopics[0]

        toggle(true)
        await { NotificationConfig.isTopicSubscribed(breaking).takeIf { it } }
        assertEquals(true, call("push/topics/?token=device-1").contains("\"breaking\""))

        toggle(false)
        await { NotificationConfig.isTopicSubscribed(breaking).takeIf { !it } }
        assertEquals("[]", call("push/topics/?token=device-1"))

        activity.findViewById<Button>(R.id.bContinue).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
