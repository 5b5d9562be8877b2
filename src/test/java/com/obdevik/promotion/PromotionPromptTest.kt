/*
 * Tests the promotion library's prompts against the stub promotion server, in a plain Activity and
 * Application. Each test starts the server, sets its base URL in the library's shared preferences
 * and then initializes PromotionManager, in that order. trigger asks the manager to show the path
 * for a trigger, and every outcome lands in the results queue, which result polls until an entry
 * appears. Together the tests check each modal button's result and server report, which overlay
 * keys survive into a new visit, each path type's dialog, timeouts, holdouts, unknown triggers,
 * and how dialogs read their settings.
 */
package com.obdevik.promotion

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import com.callavia.android.await
import com.callavia.android.idle
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.PromotionServer

/** A trigger shows the path the promotion server sent for it, and each outcome is reported and kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromotionPromptTest {
    private lateinit var server: PromotionServer
    private lateinit var activity: Activity
    /**
     * Filled from the prompt callback and polled by the test, so a thread-safe queue is used.
     */
    private val results = LinkedBlockingQueue<PromotionResult>()

    @Before
    fun setUp() {
        server = PromotionServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        prefs().edit().putString(BASE_URL_KEY, server.baseUrl).commit()
        PromotionManager.initialize(activity, "demo-app", "user-1")
    }

    @After
    fun tearDown() = server.stop()

    private fun prefs() = activity.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE)

    private fun trigger(trigger: String) = PromotionManager.showPrompt(activity, trigger) { results.add(it) }

    private fun shown(): Dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    private fun result(): PromotionResult = await { results.poll() }

    /**
     * Waits until the server has recorded a request to path whose query has key set to value.
     */
    private fun call(path: String, key: String, value: String) =
        await { server.calls(path).firstOrNull { it.query[key] == value } }

    /** A button of the modal, what it reports, and whether its overlay key outlives the visit. */
    private data class Case(
        val view: Int, val code: PromotionResultCode, val deeplink: Map<String, String>?,
        val event: String, val key: String, val value: String, val heldNextVisit: Boolean,
    )

    @Test
    fun modalOutcomesAreReportedAndKeptForTheirInterval() {
        val deeplink = mapOf("screen" to "subscribe", "sku" to "gold")
        val metadata = mapOf("campaign" to "spring")
        /**
         * Both accept buttons report a goal with the deeplink, while decline and close report a
         * dismiss without one; only the close button's key is gone in the next visit.
         */
        val cases = listOf(
            Case(R.id.accept, PromotionResultCode.button1, deeplink, "goal", "accept_type", "accept", true),
            Case(R.id.button2, PromotionResultCode.button2, deeplink, "goal", "accept_type", "accept2", true),
            Case(R.id.decline, PromotionResultCode.button3, null, "dismiss", "click", "decline", true),
            Case(R.id.close, PromotionResultCode.dismiss, null, "dismiss", "click", "dismiss", false),
        )
        for (case in cases) {
            // Clears stored keys, so the previous case's overlay key does not hold the modal back.
            prefs().edit().clear().commit()
            trigger("sections_favorite_toggle")
            val modal = shown()
            assertTrue(modal is RtModal)
            // The impression is reported once the modal shows, before any button is tapped.
            call("/paths/p-modal/impression", "action_group_id", "g-modal")
            modal.findViewById<View>(case.view).performClick()
            // Every button returns the path's metadata, whether or not it carries a deeplink.
            assertEquals(PromotionResult(case.code, case.deeplink, metadata), result())
            assertEquals("g-modal", call("/paths/p-modal/${case.event}", case.key, case.value).query["action_group_id"])
            // Drops the recorded calls, so the next case's waits cannot be met by this case's
            // requests.
            server.calls.clear()
            assertTrue(LocalStorage.hasOverlayKey("p-modal"))
            // While the key is held the path is not shown again.
            trigger("sections_favorite_toggle")
            assertEquals(PromotionResultCode.notApplicable, result().code)
            // Starting a new visit keeps the key after a goal or a decline and drops it after a
            // close.
            LocalStorage.startVisit(activity)
            assertEquals(case.heldNextVisit, LocalStorage.hasOverlayKey("p-modal"))
        }
    }

    @Test
    fun eachTypeHasItsDialogHoldoutIsNotShownAndTheBannerTimesOut() {
        trigger("paywall_subscribe")
        val video = shown()
        assertTrue(video is RtVideoModal)
        call("/paths/p-video/impression", "action_group_id", "g-video")
        video.findViewById<View>(R.id.accept).performClick()
        // The video path has no metadata, so the result carries null there.
        assertEquals(PromotionResult(PromotionResultCode.button1, mapOf("screen" to "video"), null), result())

        trigger("permission_notification_allow")
        assertTrue(shown() is RtBottomBanner)
        // The banner closes by itself and reports a timeout, both to the callback and to the
        // server as a dismiss.
        assertEquals(PromotionResult(PromotionResultCode.timeout, null, mapOf("campaign" to "notify")), result())
        call("/paths/p-banner/dismiss", "click", "timeout")
        assertTrue(LocalStorage.hasOverlayKey("p-banner"))

        // The modal counts its seconds down, then times out.
        trigger("profile_notification_channel_toggle")
        val timer = shown().findViewById<TextView>(R.id.timeoutText)
        val seen = mutableListOf<String>()
        // Records each new non-empty value the timer shows while polling for a result, so the
        // countdown is captured until the timeout arrives.
        val timeout = await { timer.text.toString().takeIf { it.isNotEmpty() && it != seen.lastOrNull() }?.let(seen::add); results.poll() }
        assertEquals(listOf("3", "2", "1"), seen)
        assertEquals(PromotionResultCode.timeout, timeout.code)

        // A tap on the banner hands back its deeplink; its X declines and holds it for a week.
        trigger("permission_notification_decline")
        val banner = shown()
        assertTrue(banner is RtBottomBanner)
        (banner.findViewById<View>(R.id.decline).parent as View).performClick()
        assertEquals(PromotionResult(PromotionResultCode.button1, mapOf("screen" to "settings"), null), result())
        // Clears the key the tap left, so the same banner shows again for its X.
        prefs().edit().clear().commit()
        trigger("permission_notification_decline")
        shown().findViewById<View>(R.id.decline).performClick()
        assertEquals(PromotionResult(PromotionResultCode.button3, null, null), result())
        call("/paths/p-offer/dismiss", "click", "decline")
        // The decline key is still held in a new visit.
        LocalStorage.startVisit(activity)
        assertTrue(LocalStorage.hasOverlayKey("p-offer"))

        trigger("paywall_login_account")
        assertEquals(PromotionResultCode.holdout, result().code)
        assertEquals(1, server.calls("/paths/p-holdout/holdout").size)
        // A holdout shows no dialog: the latest dialog is the closed banner, and no impression is
        // reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(server.calls("/paths/p-holdout/impression").isEmpty())

        trigger("no_such_trigger")
        // A trigger with no path on the server is answered as not applicable.
        assertEquals(PromotionResultCode.notApplicable, result().code)
    }

    @Test
    fun dialogsShowWithoutAPathReadTheirSettingsAndBackEndsTheCountdown() {
        // showDialog takes a null path.
        assertTrue(RtModal(activity).apply { showDialog(null) {} }.isShowing)
        assertTrue(RtVideoModal(activity).apply { showDialog(null) {} }.isShowing)

        // "false" keeps a button with text hidden; an offset with no digits falls back to 16 dp, a negative one stays negative.
        val actions = PathActions(
            rf_retention_cancel_button_text = "No", rf_settings_cancel_button_enabled = "false",
            rf_retention_confirm_button_2_text = "Later", rf_settings_confirm_button_2_enabled = "false",
            rf_settings_video_src = "https://example.com/promo.mp4", rf_settings_close_seconds = "1",
            rf_banner_position_offset_x = "", rf_banner_position_offset_y = "-8px",
        )
        val dialogs = listOf(RtModal(activity), RtVideoModal(activity), RtBottomBanner(activity))
        // The same path with these settings is shown in all three dialog types.
        dialogs.forEach { it.showDialog(PathItem("p-settings", null, null, null, actions)) { result -> results.add(result) } }
        for (modal in dialogs.take(2)) {
            assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.decline, R.id.button2).map { modal.findViewById<View>(it).visibility })
        }
        val density = Resources.getSystem().displayMetrics.density
        val banner = dialogs[2].window!!.attributes
        // The empty x offset gives 16 dp, and "-8px" gives -8 dp, both scaled by the system
        // density: at a density of 2 that is 32 and -16.
        assertEquals(listOf((16 * density).toInt(), (-8 * density).toInt()), listOf(banner.x, banner.y))

        // Back closes each one before its second is up: nothing times out afterwards.
        dialogs.forEach { it.onBackPressed() }
        // Runs well past the 1 second timeout, so a countdown still going would have queued a
        // result by now.
        idle(2500)
        assertNull(results.poll())
    }
}
