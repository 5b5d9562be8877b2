package com.callavia.android.sections

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.sections.viewmodel.FavoritesViewModel
import com.callavia.android.user.UserProfile
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.NewsServer

/** Jobs 4-7: the sections screen, favourites, bookmarks synced with the server, and reading history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SectionsTest {
    private lateinit var server: NewsServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = NewsServer.start()
        Prefs.adminBaseUrl = server.baseUrl
        Prefs.adminServiceKey = "DEMOKEY"
        Prefs.adminSecret = "DEMOSECRET"
        Prefs.setProfileConfig(File("stubs/data/news/config/demo.json").readText())
        ProfileConfig.clearData()
        UserProfile.signOut()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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

    private fun list(id: Int) = await { activity.findViewById<RecyclerView>(id) }

    private fun rows(id: Int, count: Int) = await { list(id).takeIf { it.adapter?.itemCount == count } }

    private fun click(id: Int, position: Int) = await { list(id).findViewHolderForAdapterPosition(position) }.itemView.performClick()

    private fun title(id: Int, position: Int) =
        await { list(id).findViewHolderForAdapterPosition(position) }.itemView.findViewById<TextView>(R.id.tvTitle).text.toString()

    @Test
    fun favouritesAreChosenOrderedAndShown() {
        rows(R.id.rvTopics, 2)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llAddFavorites).visibility)
        activity.findViewById<View>(R.id.tvAddFavorites).performClick()
        rows(R.id.rvAvailable, 5)
        click(R.id.rvAvailable, 1)
        rows(R.id.rvSelected, 1)
        click(R.id.rvAvailable, 0)
        rows(R.id.rvSelected, 2)
        assertEquals(listOf("city", "news"), Prefs.favoriteSectionIds)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!
        ViewModelProvider(fragment)[FavoritesViewModel::class.java].moveTopic(1, 0)
        assertEquals(listOf("news", "city"), Prefs.favoriteSectionIds)
        assertEquals("News", title(R.id.rvSelected, 0))
        val slider = activity.findViewById<CheckBox>(R.id.cbSlider)
        slider.performClick()
        assertEquals(slider.isChecked, Prefs.shouldShowFavoritesSlider())
        activity.onBackPressedDispatcher.onBackPressed()
        rows(R.id.rvFavorites, 2)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llAddFavorites).visibility)
    }

    @Test
    fun historyIsListedNewestFirstAndCleared() {
        DbUtil.clearArticleHistory()
        DbUtil.saveArticleHistory(ArticleHistory("art-transit-fares", "search", "Fares", "article", "", null, 1, null, null))
        DbUtil.saveArticleHistory(ArticleHistory("art-council-budget", "search", "Budget", "article", "", null, 2, null, null))
        activity.findViewById<View>(R.id.llReadingHistory).performClick()
        rows(R.id.rvHistory, 2)
        assertEquals("Budget", title(R.id.rvHistory, 0))
        activity.findViewById<View>(R.id.tvClear).performClick()
        await { activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!.childFragmentManager.fragments.firstOrNull()?.view }
            .findViewById<View>(R.id.bYes).performClick()
        rows(R.id.rvHistory, 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyList).visibility)
    }

    private fun post(path: String, body: String, token: String? = null): String {
        val connection = URL(server.baseUrl + "tncms/webservice/v1/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Basic REVNT0tFWTpERU1PU0VDUkVU")
        token?.let { connection.setRequestProperty("X-Auth-Token", it) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun bookmarksSyncWithTheServerAndOpen() {
        val token = Regex("\"authToken\":\"([^\"]+)\"").find(post("user/login/", """{"username":"reader","password":"reader123"}"""))!!
            .groupValues[1]
        UserProfile.signIn(token, "Reader", "1")
        post("user/bookmarks/", """{"id":"vid-river-festival","title":"Festival","contentType":"video","synced":true}""", token)
        DbUtil.getBookmarks().forEach { DbUtil.deleteBookmark(it, false) }
        DbUtil.saveBookmark(Bookmark("art-council-budget", "Budget", null, null, "article", null, false), true)
        activity.findViewById<View>(R.id.llBookmarks).performClick()
        rows(R.id.rvAssetTypes, 2)
        rows(R.id.rvBookmarks, 1)
        assertEquals("Budget", title(R.id.rvBookmarks, 0))
        assertEquals(listOf(true, true), DbUtil.getBookmarks().map { it.synced })
        click(R.id.rvAssetTypes, 1)
        await { list(R.id.rvBookmarks).takeIf { title(R.id.rvBookmarks, 0) == "Festival" } }
        click(R.id.rvBookmarks, 0)
        assertNotNull(shadowOf(activity).nextStartedActivity)
    }
}
