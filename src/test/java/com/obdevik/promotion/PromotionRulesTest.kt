/*
 * Checks four behaviours of the promotion library under Robolectric with a plain Application: how
 * long LocalStorage overlay keys last, how Utils.parseColor reads hex colours and falls back, how
 * Utils.decodeDeeplink splits a query-like string into pairs, and how PopUpSizeProvider sizes the
 * pop-up from the screen. The overlay test reads and rewrites the same SharedPreferences file that
 * LocalStorage uses. It calls startVisit once before creating keys and again to begin a second
 * visit.
 */
package com.obdevik.promotion

import android.app.Application
import android.graphics.Color
import com.obdevik.promotion.logic.PopUpSizeProvider
import com.obdevik.promotion.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PromotionRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun overlayKeysHoldForTheirInterval() {
        LocalStorage.startVisit(context)
        // Each pair is an overlay id and an interval name. No key exists before its
        // createNewOverlayKey call, and each one counts as present right after it.
        listOf("v" to "VISIT", "o" to "ONCE", "d" to "DAY", "w" to "WEEK", "f" to "FOREVER").forEach { (id, interval) ->
            assertFalse(LocalStorage.hasOverlayKey(id))
            LocalStorage.createNewOverlayKey(id, interval)
            assertTrue(LocalStorage.hasOverlayKey(id))
        }
        val prefs = context.getSharedPreferences(SHARED_PREFERENCE, 0)
        val day = 24 * 60 * 60 * 1000L
        // The WEEK key is stored under "overlay_" plus its id as a string of epoch milliseconds at
        // which it expires, so this gives the time it has left.
        val weekLeft = prefs.getString("overlay_w", null)!!.toLong() - System.currentTimeMillis()
        // This allows one minute of slack, so the value must fall between 604,740,000 and
        // 604,800,000 ms (7 × 86,400,000).
        assertTrue(weekLeft in 7 * day - 60_000..7 * day)
        // An expiry one millisecond in the past makes the DAY key absent, which shows that
        // hasOverlayKey compares the stored time with the clock. commit writes synchronously,
        // before the check runs.
        prefs.edit().putString("overlay_d", (System.currentTimeMillis() - 1).toString()).commit()
        assertFalse(LocalStorage.hasOverlayKey("d"))
        // A new visit ends "VISIT" keys, and keys of intervals it does not know.
        LocalStorage.startVisit(context)
        assertEquals(listOf(false, false, true, true), listOf("v", "o", "w", "f").map { LocalStorage.hasOverlayKey(it) })
    }

    @Test
    fun colorsMoveTrailingAlphaFirstAndFallBack() {
        // An eight-digit hex is read as RRGGBBAA, so the trailing 80 becomes the leading alpha
        // that Android's AARRGGBB form expects.
        assertEquals(Color.parseColor("#80112233"), Utils.parseColor("#11223380"))
        assertEquals(Color.parseColor("#112233"), Utils.parseColor("#112233"))
        assertEquals(Color.RED, Utils.parseColor("red"))
        // "#12" is not a usable colour, so the second argument, 7, is returned, as it is for null.
        assertEquals(7, Utils.parseColor("#12", 7))
        assertEquals(7, Utils.parseColor(null, 7))
        assertEquals(0, Utils.parseColor(""))
    }

    @Test
    fun deeplinksKeepWellFormedPairsLastValueWinning() {
        // "bad" has no '=' and "a=b=c" has two, so both are dropped. "screen" appears twice, and
        // the later "video" replaces "home".
        assertEquals(mapOf("screen" to "video", "sku" to "gold"), Utils.decodeDeeplink("screen=home&sku=gold&bad&a=b=c&screen=video"))
        assertEquals(emptyMap<String, String>(), Utils.decodeDeeplink(null))
    }

    @Test
    fun popUpSizesAreAShareOfTheScreenWithButtonsInsideThePadding() {
        val metrics = context.resources.displayMetrics
        // A null setting gets the same 0.75 share as "medium".
        mapOf("small" to 0.5, "large" to 0.9, "medium" to 0.75, null to 0.75).forEach { (setting, share) ->
            val size = PopUpSizeProvider(context, setting).containerSize
            // The product is truncated: a 320 px wide screen at 0.75 gives 240.
            assertEquals((metrics.widthPixels * share).toInt(), size.size.width)
            assertEquals((metrics.heightPixels * share).toInt(), size.size.height)
            val buttons = size.buttonsContainerSize
            // The button row plus the horizontal padding on both sides fills the container width
            // exactly.
            assertEquals(size.size.width, buttons.buttonSize.width + 2 * buttons.paddingH)
            assertTrue(buttons.paddingH > 0 && buttons.paddingV > 0)
        }
    }
}
