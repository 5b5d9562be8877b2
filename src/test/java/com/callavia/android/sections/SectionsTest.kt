/*
 * Tests MainActivity's sections screen and the screens reached from it: picking, reordering and
 * persisting favourites; long section lists; reading history; and bookmarks merged with the
 * server's copy. Before each test a stub news server is started, cached profile config is cleared,
 * the user is signed out and a fresh MainActivity is built, so tests that need an account sign in
 * themselves. The private helpers wait on RecyclerViews by id, because each screen and its rows
 * appear asynchronously after a click. The last test builds its own Volley queue with a network
 * that fails on purpose, to check that both bookmark syncs keep local bookmarks when one list
 * cannot load.
 */
package com.callavia.android.sections

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Network
import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.startNewsServer
import com.callavia.android.call
import com.callavia.android.signIn
import com.callavia.android.demoProfileConfig
import com.callavia.android.appsetup.AppSetupViewModel
import com.callavia.android.appsetup.ConfigRepositoryImpl
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.sections.viewmodel.BookmarkViewModel
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.ContextUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.NewsServer

/** The sections screen, favourites, bookmarks synced with the server, and reading history. */
@RunWith(RobolectricTestRunner::class)
class SectionsTest {
    private lateinit var server: NewsServer
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = startNewsServer()
        ProfileConfig.clearData()
        UserProfile.signOut()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Looks the list up on the whole activity, so it finds whichever screen currently shows a view
     * with this id, waiting until one exists.
     */
    private fun list(id: Int) = await(20) { activity.findViewById<RecyclerView>(id) }

    /**
     * Waits until the adapter holds exactly count items; a count of 0 waits for the list to empty.
     */
    private fun rows(id: Int, count: Int) = await(20) { list(id).takeIf { it.adapter?.itemCount == count } }

    /**
     * Rows that are not laid out have no view holder, so this waits until the row at position is
     * bound before tapping it.
     */
    private fun click(id: Int, position: Int) = await(20) { list(id).findViewHolderForAdapterPosition(position) }.itemView.performClick()

    /**
     * Falls back to the row view itself as a TextView for rows that have no tvTitle child.
     */
    private fun title(id: Int, position: Int) = await(20) { list(id).findViewHolderForAdapterPosition(position) }.itemView
        .let { it.findViewById(R.id.tvTitle) ?: it as TextView }.text.toString()

    /** Drags row [from] of a list by its handle up to the row above, as a finger would. */
    private fun dragUp(id: Int, from: Int) {
        val list = list(id)
        val row = await(20) { list.findViewHolderForAdapterPosition(from) }.itemView
        // Aims at the middle of the drag handle: the row's left edge plus the handle's centre,
        // which is measured from the handle's own parent.
        val x = row.left + row.findViewById<View>(R.id.ivDrag).run { left + width / 2f }
        val y = row.top + row.height / 2f
        // A 1 px move starts the drag, then the finger goes 1.5 rows up, past the middle of the
        // row above, and lifts there; for a 100 px row centred at 150 the moves are to 149 and
        // then 0.
        listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y - 1, MotionEvent.ACTION_MOVE to y - row.height * 1.5f,
            MotionEvent.ACTION_UP to y - row.height * 1.5f).forEach { (action, at) ->
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, at, 0))
        }
    }

    @Test
    fun favouritesAreChosenOrderedAndShown() {
        // A fresh profile has two topic groups and no favourites, so the prompt to add favourites
        // shows.
        rows(R.id.rvTopics, 2)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llAddFavorites).visibility)
        activity.findViewById<View>(R.id.tvAddFavorites).performClick()
        rows(R.id.rvAvailable, 5)
        click(R.id.rvAvailable, 1)
        rows(R.id.rvSelected, 1)
        // Selections keep their tap order, so tapping row 1 before row 0 stores "city" ahead of
        // "news".
        click(R.id.rvAvailable, 0)
        rows(R.id.rvSelected, 2)
        assertEquals(listOf("city", "news"), Prefs.favoriteSectionIds)
        // Dragging the second selected row above the first swaps them, and the new order is saved
        // to Prefs at once.
        dragUp(R.id.rvSelected, 1)
        assertEquals(listOf("news", "city"), Prefs.favoriteSectionIds)
        assertEquals("News", title(R.id.rvSelected, 0))
        val slider = activity.findViewById<CheckBox>(R.id.cbSlider)
        slider.performClick()
        // Compared with whatever state the tap left, so the check holds whichever default the
        // slider starts from.
        assertEquals(slider.isChecked, Prefs.shouldShowFavoritesSlider())
        activity.onBackPressedDispatcher.onBackPressed()
        rows(R.id.rvFavorites, 2)
        // With favourites chosen, the sections screen hides the add-favourites prompt.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llAddFavorites).visibility)
        // After a restart the sections screen and the favourites screen show the same order.
        ProfileConfig.clearData()
        // A new activity after clearing config stands in for a restart; only what Prefs stored
        // carries the order over.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("News", "City"), (0..1).map { title(R.id.rvFavorites, it) })
        activity.findViewById<View>(R.id.tvEdit).performClick()
        assertEquals(listOf("News", "City"), (0..1).map { title(R.id.rvSelected, it) })
    }

    /** On a phone's screen: 5 groups of 5 sections each, every one reached by scrolling and offered as a favourite. */
    @Test
    fun everyGroupAndSectionIsShown() {
        // Ids run from "s00" to "s44" and titles from "Section 00" to "Section 44", so the last of
        // the 25 sections is "Section 44" at index 24.
        val groups = List(5) { g -> mapOf("title" to "Group $g", "sections" to List(5) { mapOf("id" to "s$g$it", "title" to "Section $g$it") }) }
        // Puts the 5 groups in place of the demo config's sectionGroups and stores the result, and
        // clearData then drops the config already read, so the new activity uses it.
        Prefs.setProfileConfig(JsonParser.parseString(demoProfileConfig()).asJsonObject.apply { add("sectionGroups", Gson().toJsonTree(groups)) }.toString())
        ProfileConfig.clearData()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rows(R.id.rvTopics, 5)
        // Scrolling to the bottom must bring the fifth group on screen; getGlobalVisibleRect is
        // true only while some part of the row is visible.
        activity.findViewById<NestedScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
        assertEquals("Group 4", await(20) { list(R.id.rvTopics).findViewHolderForAdapterPosition(4)?.itemView?.takeIf { it.getGlobalVisibleRect(Rect()) } }
            .findViewById<TextView>(R.id.tvTitle).text.toString())
        activity.findViewById<View>(R.id.tvAddFavorites).performClick()
        rows(R.id.rvAvailable, 25)
        assertEquals("Section 44", title(R.id.rvAvailable, 24))
    }

    @Test
    fun historyIsListedNewestFirstAndCleared() {
        DbUtil.clearArticleHistory()
        // Both entries are the same except for the seventh argument: Budget, with 2, must be
        // listed above Fares, with 1.
        DbUtil.saveArticleHistory(ArticleHistory("art-transit-fares", "search", "Fares", "article", "", null, 1, null, null))
        DbUtil.saveArticleHistory(ArticleHistory("art-council-budget", "search", "Budget", "article", "", null, 2, null, null))
        activity.findViewById<View>(R.id.llReadingHistory).performClick()
        rows(R.id.rvHistory, 2)
        assertEquals(listOf("Budget", "Fares"), (0..1).map { title(R.id.rvHistory, it) })
        val empty = activity.findViewById<View>(R.id.tvEmptyList)
        val clear = activity.findViewById<View>(R.id.tvClear)
        // Opens the clear confirmation, which is the newest child fragment of the screen in the
        // container, and taps the given button in it.
        fun answer(button: Int) {
            clear.performClick()
            await(20) { activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!.childFragmentManager.fragments.lastOrNull()?.view }
                .findViewById<View>(button).performClick()
        }
        answer(R.id.bNo)
        // Answering No keeps both entries, the list and the clear action.
        assertEquals(2, DbUtil.getArticleHistory().size)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(empty.visibility, clear.visibility))
        // Answering Yes empties the stored history, so the list shows its empty text and hides the
        // clear action.
        answer(R.id.bYes)
        rows(R.id.rvHistory, 0)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(empty.visibility, clear.visibility))
    }

    @Test
    fun bookmarksSyncWithTheServerAndOpen() {
        val token = server.signIn()
        UserProfile.signIn(token, "Reader", "1")
        // The server holds one bookmark, a video, that the device does not have yet.
        server.call("user/bookmarks/", """{"id":"vid-river-festival","title":"Festival","contentType":"video","synced":true}""", token)
        // Empties the local bookmarks, so only the three saved below take part in the sync.
        DbUtil.getBookmarks().forEach { DbUtil.deleteBookmark(it, false) }
        // The two local bookmarks are not marked synced yet; after the sync both must be marked
        // synced alongside the server's video.
        DbUtil.saveBookmark(Bookmark("art-council-budget", "Budget", null, null, "article", null, false), true)
        DbUtil.saveBookmark(Bookmark("art-transit-fares", "Fares", null, null, "article", null, false), true)
        // Synced before, and no longer on the server.
        DbUtil.saveBookmark(Bookmark("art-school-lunch", "Lunch", null, null, "article", null, true), false)
        activity.findViewById<View>(R.id.llBookmarks).performClick()
        // Two asset type chips are expected, one per content type held; position 1 holds the
        // videos.
        rows(R.id.rvAssetTypes, 2)
        rows(R.id.rvBookmarks, 2)
        // The newest saved bookmark comes first: "Fares" was saved after "Budget".
        assertEquals(listOf("Fares", "Budget"), (0..1).map { title(R.id.rvBookmarks, it) })
        // The expected synced set and the total of 3 mean "Lunch" is removed, and that the two
        // local articles and the server's video are all kept.
        assertEquals(setOf("art-council-budget", "art-transit-fares", "vid-river-festival"),
            DbUtil.getBookmarks().filter { it.synced }.map { it.id }.toSet())
        assertEquals(3, DbUtil.getBookmarks().size)
        click(R.id.rvAssetTypes, 1)
        await(20) { list(R.id.rvBookmarks).takeIf { title(R.id.rvBookmarks, 0) == "Festival" } }
        click(R.id.rvBookmarks, 0)
        assertNotNull(shadowOf(activity).nextStartedActivity)
    }

    /** The bookmarks screen's sync and setup's: a list that fails to load leaves the bookmarks of every list in place. */
    @Test
    fun bookmarksStayWhenALaterListFailsToLoad() {
        val token = server.signIn()
        UserProfile.signIn(token, "Reader", "1")
        server.call("user/bookmarks/", """{"id":"vid-river-festival","title":"Festival","contentType":"video"}""", token)
        server.call("user/bookmarks/", """{"id":"art-council-budget","title":"Budget","contentType":"article"}""", token)
        val http = BasicNetwork(HurlStack())
        // Any request whose URL asks for the article list fails with NoConnectionError and every
        // other goes over real HTTP; NoCache makes each request reach this network.
        val queue = RequestQueue(NoCache(), Network { if ("list=article" in it.url) throw NoConnectionError() else http.performRequest(it) })
            .apply { start() }
        // Each entry builds a view model on the failing queue, starts its sync and returns a probe
        // of the LiveData that is set when it ends: errorMessage for the bookmarks screen and
        // dataLoaded for setup.
        val syncs = listOf(
            { BookmarkViewModel(BookmarkRepository(queue), ContextUtil(activity)).run { syncBookmarks(); { errorMessage.value } } },
            { AppSetupViewModel(ConfigRepositoryImpl(queue), NotificationRepository(queue), BookmarkRepository(queue)).run { loadData(); { dataLoaded.value } } },
        )
        // "Budget" is stored as already synced and is also on the server, so only a failed load
        // could make either sync drop it.
        DbUtil.saveBookmark(Bookmark("art-council-budget", "Budget", null, null, "article", null, true), false)
        Prefs.adminProfile = "demo"
        for (sync in syncs) {
            val done = sync()
            // Waits until the sync has ended, then checks "Budget" is still stored before the next
            // view model runs on the same data.
            await { done() }
            assertTrue(DbUtil.isBookmarked("art-council-budget"))
        }
    }
}
