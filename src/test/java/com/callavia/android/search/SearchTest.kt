package com.callavia.android.search

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.MainActivity
import com.callavia.android.search.ui.SearchFragment
import java.io.File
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

/** Job 8: a query from the sections screen, asset types, the filters dialog, the next page and errors. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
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

    @Test
    fun searchFiltersPagesAndErrors() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<SearchView>(R.id.searchView).setQuery("harbor", true)
        val fragment = await { activity.supportFragmentManager.findFragmentById(R.id.flContainer) as? SearchFragment }
        val count = await { fragment.view?.findViewById<TextView>(R.id.tvCount) }
        val results = fragment.requireView().findViewById<RecyclerView>(R.id.rvSearchItems)
        fun titles() = (0 until results.childCount).map { results.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }

        // Articles are the type first selected.
        assertEquals("1 results found1 shown", await { count.text.toString().ifEmpty { null } })
        assertEquals(listOf("Local runner wins the harbor marathon"), titles())

        // All types, oldest first.
        val types = fragment.requireView().findViewById<RecyclerView>(R.id.rvAssetTypes)
        await { types.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        await { count.text.toString().takeIf { it == "5 results found5 shown" } }
        fragment.requireView().findViewById<View>(R.id.ivFilters).performClick()
        val filters = await { fragment.childFragmentManager.findFragmentByTag("search_filters")?.view }
        filters.findViewById<Spinner>(R.id.spSort).setSelection(2)
        filters.findViewById<Button>(R.id.bApply).performClick()
        await { titles().firstOrNull()?.takeIf { it == "Local runner wins the harbor marathon" } }

        // With no query all assets come, a page at a time as the list scrolls to its end.
        fragment.requireView().findViewById<SearchView>(R.id.searchView).setQuery("", false)
        fragment.viewModel.query.postValue("")
        await { count.text.toString().takeIf { it == "14 results found10 shown" } }
        results.scrollBy(0, 100_000)
        await { count.text.toString().takeIf { it == "14 results found14 shown" } }

        Prefs.adminSecret = "WRONG"
        fragment.viewModel.query.postValue("budget")
        await { fragment.childFragmentManager.fragments.firstOrNull { it is DialogSimpleMessage } }
    }
}
