/*
 * Checks that a promotion prompt served by the stub promotion server appears from a real touch in
 * the app and that accepting it is reported on every side. The promotion library is pointed at the
 * stub server through its shared preferences before MainActivity is built. A touch on the
 * favourites slider is dispatched through the activity; it must raise Chartbeat's interaction
 * count and bring up an RtModal. Accepting the modal must reach the server as a goal and produce
 * an event that carries the trigger, the button and the deeplink.
 */
package com.callavia.android.utilities

import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.segmentEvents
import com.callavia.android.startNewsServer
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.mainactivity.MainActivity
import com.chartbeat.androidsdk.Tracker
import com.obdevik.promotion.BASE_URL_KEY
import com.obdevik.promotion.RtModal
import com.obdevik.promotion.SHARED_PREFERENCE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubserver.PromotionServer

/** Promotion prompts from the app (and Chartbeat's interaction): a touch on the favourites slider shows the modal the promotion
 * server holds for its trigger; accepting it reports the goal and hands back the deeplink. */
@RunWith(RobolectricTestRunner::class)
class PromptTest {
    @Test
    fun favouriteSliderShowsTheServedModalAndAcceptReportsTheGoal() {
        val news = startNewsServer()
        val promotion = PromotionServer.start()
        try {
            ProfileConfig.clearData()
            RuntimeEnvironment.getApplication().getSharedPreferences(SHARED_PREFERENCE, 0).edit()
                .putString(BASE_URL_KEY, promotion.baseUrl).commit()
            // Gathered before the activity starts, so the event sent when the prompt ends is
            // captured.
            val events = segmentEvents()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            await(20) { activity.findViewById<View>(R.id.tvAddFavorites) }.performClick()
            val slider = await(20) { activity.findViewById<CheckBox>(R.id.cbSlider) }
            // The count before the touch; the touch must raise it.
            val interactions = Tracker.interactions
            val at = IntArray(2).also { slider.getLocationInWindow(it) }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                // Sent through the activity rather than with performClick, 5 px inside the
                // slider's top-left corner, so anything that watches the activity's touches sees a
                // real down and up.
                activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5f, at[1] + 5f, 0))
            val modal = await(20) { ShadowDialog.getLatestDialog()?.takeIf { it is RtModal && it.isShowing } }
            assertTrue(Tracker.interactions > interactions)
            modal.findViewById<View>(com.obdevik.promotion.R.id.accept).performClick()
            await(20) { promotion.calls("/paths/p-modal/goal").firstOrNull { it.query["accept_type"] == "accept" } }
            // Event properties are JSON values, so a string property compares with its quotes and
            // the deeplink as JSON text.
            val done = await(20) { events.firstOrNull { it.properties["trigger"].toString() == "\"sections_favorite_toggle\"" } }
            assertEquals("\"button1\"", done.properties["result"].toString())
            assertEquals("""{"screen":"subscribe","sku":"gold"}""", done.properties["deeplink"].toString())
        } finally {
            news.stop()
            promotion.stop()
        }
    }
}
