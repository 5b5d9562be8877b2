/*
 * Shows one screen at a time in flContainer. Tab buttons and other screens ask MainViewModel for a
 * tab, and the observer clears that request and calls open, which swaps the fragment. The sections
 * screen sits at the bottom with no back-stack entry, and every other tab is stacked above it
 * under its own name.
 */
package com.callavia.android.mainactivity

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.FragmentManager
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.TAB_ARTICLE_HISTORY
import com.callavia.android.base.TAB_BOOKMARKS
import com.callavia.android.base.TAB_FAVORITES
import com.callavia.android.base.TAB_MANAGE_ACCOUNT
import com.callavia.android.base.TAB_NOTIFICATIONS_LIST
import com.callavia.android.base.TAB_SEARCH
import com.callavia.android.base.TAB_SECTIONS
import com.callavia.android.databinding.ActivityMainBinding
import com.callavia.android.mainactivity.fragment.ManageAccountFragment
import com.callavia.android.mainactivity.fragment.NotificationsFragment
import com.callavia.android.search.ui.SearchFragment
import com.callavia.android.sections.fragments.ArticleHistoryFragment
import com.callavia.android.sections.fragments.BookmarksFragment
import com.callavia.android.sections.fragments.FavoritesFragment
import com.callavia.android.sections.fragments.SectionsFragment

/**
 * Hosts the screens: the sections screen first, the others on top of it as MainViewModel asks.
 * The row of tabs reaches the screens nothing else opens.
 */
class MainActivity : BaseActivity() {
    private val model: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The three buttons only post a request, and open does the work once the observer sees it.
        binding.bSections.setOnClickListener { model.openFragment(TAB_SECTIONS) }
        binding.bAccount.setOnClickListener { model.openFragment(TAB_MANAGE_ACCOUNT) }
        binding.bNotifications.setOnClickListener { model.openFragment(TAB_NOTIFICATIONS_LIST) }
        // Clearing the request before opening means an activity rebuilt later sees null and does
        // not open the screen a second time.
        model.fragment.observe(this) { request ->
            request ?: return@observe
            model.fragmentOpened()
            open(request.first, request.second)
        }
        // Only a fresh start opens sections, because after recreation the FragmentManager restores
        // the screens itself.
        if (savedInstanceState == null) {
            model.openFragment(TAB_SECTIONS)
        }
        verifyUser()
    }

    private fun open(tab: String, query: String?) {
        val manager = supportFragmentManager
        val fragment = when (tab) {
            TAB_SECTIONS -> {
                // The sections screen is the root: going back to it drops the screens above.
                if (manager.backStackEntryCount > 0) {
                    // For example, with favorites and then search stacked, tapping sections pops
                    // both entries and the sections screen committed beneath them shows again, so
                    // no new one is made.
                    manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    return
                }
                SectionsFragment()
            }
            TAB_FAVORITES -> FavoritesFragment()
            TAB_BOOKMARKS -> BookmarksFragment()
            TAB_ARTICLE_HISTORY -> ArticleHistoryFragment()
            TAB_SEARCH -> SearchFragment.newInstance(query.orEmpty())
            TAB_MANAGE_ACCOUNT -> ManageAccountFragment()
            TAB_NOTIFICATIONS_LIST -> NotificationsFragment()
            else -> return
        }
        val transaction = manager.beginTransaction().replace(R.id.flContainer, fragment)
        // Leaving sections off the stack lets Back on it go to the activity, while each other tab
        // is stacked, so opening the same tab twice stacks it twice.
        if (tab != TAB_SECTIONS) transaction.addToBackStack(tab)
        transaction.commit()
    }
}
