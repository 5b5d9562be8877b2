package com.callavia.android.articledetail

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.user.UserProfile
import com.callavia.android.user.ui.UpgradeSubscriptionFragment
import com.callavia.android.utilities.openAsset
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
import java.io.File

/** Jobs 13 and 14: openAsset shows an article, records it and saves it; a subscribers' story offers products. */
@RunWith(RobolectricTestRunner::class)
class ArticleDetailTest {
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = NewsServer.start()
        Prefs.adminBaseUrl = server.baseUrl
        Prefs.adminServiceKey = "DEMOKEY"
        Prefs.adminSecret = "DEMOSECRET"
        Prefs.setProfileConfig(File("stubs/data/news/config/demo.json").readText())
        UserProfile.signOut()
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

    private fun open(id: String): ArticleDetailActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        openAsset(from, id, "article", "search", "")
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(ArticleDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun articleIsShownRecordedAndSaved() {
        val activity = open("art-council-budget")
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        assertEquals("Council passes city budget with new bus line", await { title.text.toString().ifEmpty { null } })
        await { activity.findViewById<RecyclerView>(R.id.rvContent).adapter?.itemCount?.takeIf { it > 0 } }
        assertEquals("search", DbUtil.getArticleHistory().first { it.id == "art-council-budget" }.source)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutRestricted).visibility)
        val bookmark = activity.findViewById<Button>(R.id.bBookmark)
        await { bookmark.text.toString().takeIf { it == activity.getString(R.string.save_bookmark) } }
        bookmark.performClick()
        await { DbUtil.isBookmarked("art-council-budget").takeIf { it } }
    }

    @Test
    fun subscribersStoryShowsPaywallAndUnpaidPurchase() {
        val activity = open("art-stadium-plan")
        val restricted = activity.findViewById<View>(R.id.layoutRestricted)
        await { restricted.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("This story is for subscribers", activity.findViewById<TextView>(R.id.tvRestrictedTitle).text.toString())
        activity.findViewById<Button>(R.id.bSubscribe).performClick()
        val offer = await { activity.supportFragmentManager.findFragmentByTag("paywall") as? UpgradeSubscriptionFragment }
        val products = await { offer.view?.findViewById<LinearLayout>(R.id.llProducts)?.takeIf { it.childCount > 0 } }
        assertEquals(2, products.childCount)
        products.getChildAt(0).performClick()
        assertEquals(activity.getString(R.string.purchase_not_completed), offer.requireView().findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(!UserProfile.isSubscriber())
    }
}
