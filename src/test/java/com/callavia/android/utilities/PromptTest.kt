package com.callavia.android.utilities

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.chartbeat.androidsdk.Tracker
import com.obdevik.promotion.BASE_URL_KEY
import com.obdevik.promotion.RtModal
import com.obdevik.promotion.SHARED_PREFERENCE
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.NewsServer
import stubserver.PromotionServer

/** Job 1 from the app (and job 16's Chartbeat): a touch on the favourites slider shows the modal the promotion
 * server holds for its trigger; accepting it reports the goal and hands back the deeplink. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PromptTest {
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun favouriteSliderShowsTheServedModalAndAcceptReportsTheGoal() {
        val news = NewsServer.start()
        val promotion = PromotionServer.start()
        try {
            Prefs.adminBaseUrl = news.baseUrl
            Prefs.adminServiceKey = "DEMOKEY"
            Prefs.adminSecret = "DEMOSECRET"
            Prefs.setProfileConfig(File("stubs/data/news/config/demo.json").readText())
            ProfileConfig.clearData()
            RuntimeEnvironment.getApplication().getSharedPreferences(SHARED_PREFERENCE, 0).edit()
                .putString(BASE_URL_KEY, promotion.baseUrl).commit()
            val events = CopyOnWriteArrayList<TrackEvent>()
            AnalyticsCollector.analytics.add(object : Plugin {
                override val type = Plugin.Type.After
                override lateinit var analytics: Analytics
                override fun execute(event: BaseEvent) = event.also { if (it is TrackEvent) events.add(it) }
            })
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            await { activity.findViewById<View>(R.id.tvAddFavorites) }.performClick()
            val slider = await { activity.findViewById<CheckBox>(R.id.cbSlider) }
            val interactions = Tracker.interactions
            val at = IntArray(2).also { slider.getLocationInWindow(it) }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5f, at[1] + 5f, 0))
            val modal = await { ShadowDialog.getLatestDialog()?.takeIf { it is RtModal && it.isShowing } }
            assertTrue(Tracker.interactions > interactions)
            modal.findViewById<View>(com.obdevik.promotion.R.id.accept).performClick()
            await { promotion.calls("/paths/p-modal/goal").firstOrNull { it.query["accept_type"] == "accept" } }
            val done = await { events.firstOrNull { it.properties["trigger"].toString() == "\"sections_favorite_toggle\"" } }
            assertEquals("\"button1\"", done.properties["result"].toString())
            assertEquals("""{"screen":"subscribe","sku":"gold"}""", done.properties["deeplink"].toString())
        } finally {
            news.stop()
            promotion.stop()
        }
    }
}
