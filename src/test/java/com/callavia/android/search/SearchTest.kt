/*
 * Drives the search screen end to end under Robolectric against a stub news server, as one long
 * sequence in which each step builds on the state the last one left. A query submitted from the
 * main activity's search view brings up a SearchFragment. The test then checks the result counts
 * per asset type chip, opening a result, a word excluded in the filters dialog, paging through an
 * empty query, voice input with no recognizer, and a failed search. Every check is a wait: await
 * retries a block until it yields non-null, so a check passes only once the UI shows the exact
 * text asked for.
 */
package com.callavia.android.search

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.await
import com.callavia.android.startNewsServer
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.search.ui.SearchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.NewsServer

/** Search: a query from the sections screen, asset types, the filters dialog, opening, the next page, voice and errors. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var server: NewsServer

    @Before
    fun setUp() {
        server = startNewsServer()
        // Drops profile config held from an earlier test, so each run builds the activity from the
        // same starting state.
        ProfileConfig.clearData()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun searchNarrowsFiltersPagesOpensAndFails() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<SearchView>(R.id.searchView).setQuery("festival", true)
        // The fragment is swapped in after the submitted query, so it is awaited rather than read
        // at once; the cast yields null until a SearchFragment is in the container.
        val fragment = await(20) { activity.supportFragmentManager.findFragmentById(R.id.flContainer) as? SearchFragment }
        val count = await(20) { fragment.view?.findViewById<TextView>(R.id.tvCount) }
        val view = fragment.requireView()
        val results = view.findViewById<RecyclerView>(R.id.rvSearchItems)
        // Waits for the count line to read exactly text; any other wording, such as a missing
        // "shown" part, keeps waiting until await gives up.
        fun counted(text: String) = await(20) { count.text.toString().takeIf { it == text } }
        // Reads the titles of the rows currently laid out, in screen order, and waits until they
        // equal titles exactly, so an extra or missing row also fails.
        fun shows(vararg titles: String) = await(20) {
            (0 until results.childCount).map { results.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
                .takeIf { it == titles.toList() }
        }
        // Waits for the chip at this adapter position to be bound, then taps its whole row view.
        fun chip(position: Int) =
            await(20) { view.findViewById<RecyclerView>(R.id.rvAssetTypes).findViewHolderForAdapterPosition(position) }.itemView.performClick()

        // Articles are the type first selected: none matches, so no shown count. All types, then Videos only.
        counted("0 results found")
        chip(0)
        counted("2 results found, 2 shown")
        chip(2)
        counted("1 results found, 1 shown")
        shows("Video: boats and music at the river festival")
        // The one remaining row is the video, and tapping it must still start
        // ArticleDetailActivity.
        results.getChildAt(0).performClick()
        assertEquals(ArticleDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // A word excluded in the filters dialog drops the results that have it.
        chip(0)
        // All types are selected again before filtering, so the exclusion is checked against both
        // results and not only the video.
        counted("2 results found, 2 shown")
        view.findViewById<View>(R.id.ivFilters).performClick()
        // The filters dialog is a child fragment of the search fragment under the tag
        // "search_filters"; its view only exists once the transaction has run.
        val filters = await(20) { fragment.childFragmentManager.findFragmentByTag("search_filters")?.view }
        filters.findViewById<EditText>(R.id.etExclude).setText("boats")
        filters.findViewById<Button>(R.id.bApply).performClick()
        shows("Morning brief: budget vote and festival weekend")
        counted("1 results found, 1 shown")

        // With no query all assets come (but the excluded), a page at a time as the list scrolls to its end.
        view.findViewById<SearchView>(R.id.searchView).setQuery("", false)
        // setQuery with submit false only changes the text, so the empty query is posted to the
        // view model directly to start the search.
        fragment.viewModel.query.postValue("")
        // Only the first page of 10 arrives, out of 12 matches that remain with "boats" still
        // excluded.
        counted("12 results found, 10 shown")
        // Scrolling far past the end of the list asks for the next page, which brings the shown
        // count up to all 12.
        results.scrollBy(0, 100_000)
        counted("12 results found, 12 shown")
        // A further search once every result is loaded must not leave the view model marked as
        // loading.
        fragment.viewModel.performSearch("", false)
        assertEquals(false, fragment.viewModel.isLoading.value)

        // With activity checking on, a started intent that nothing resolves fails, and no speech
        // recognizer is installed here, so the mic tap falls back to the not-supported toast.
        shadowOf(activity.application).checkActivities(true)
        view.findViewById<View>(R.id.ivSpeak).performClick()
        assertEquals(activity.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast())

        // With the server down the search request fails, and the fragment reports it in a
        // DialogSimpleMessage child fragment.
        server.stop()
        view.findViewById<SearchView>(R.id.searchView).setQuery("budget", true)
        await(20) { fragment.childFragmentManager.fragments.firstOrNull { it is DialogSimpleMessage } }
    }
}
