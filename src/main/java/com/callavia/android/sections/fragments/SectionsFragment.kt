/*
 * Builds the sections screen: onViewCreated binds the layout, applies colors from
 * CustomizationConfig and wires taps and search to MainViewModel.openFragment with a destination
 * key. The favorites and topic lists are filled in onResume from ProfileConfig, so they are
 * rebuilt each time the screen comes back to the foreground. onPause hides the keyboard and drops
 * search focus before the fragment leaves the screen.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.FragmentSectionsBinding
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.sections.adapter.SectionGroupAdapter
import com.callavia.android.sections.adapter.SectionTopicAdapter
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.activity
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class SectionsFragment : Hilt_SectionsFragment(R.layout.fragment_sections) {

    /**
     * Assigned in onViewCreated; updateAdapters and onPause read it, which works because the
     * fragment lifecycle runs onViewCreated before onResume and onPause, and reading a lateinit
     * field earlier would throw.
     */
    lateinit var binding: FragmentSectionsBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSectionsBinding.bind(view)
        binding.run {
            scrollView.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)

            listOf(tvAddFavorites, tvBookmarks, tvEdit, tvReadingHistory).forEach {
                it.setTextColor(CustomizationConfig.sectionTextColor)
            }
            listOf(tvFavoritesHeader, tvSavedHeader).forEach {
                it.setTextColor(CustomizationConfig.sectionHeaderColor)
                it.setBackgroundColor(CustomizationConfig.headerCellFillColor)
            }
            listOf(llAddFavorites, llBookmarks, llReadingHistory).forEach {
                it.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
            }
            listOf(indAddFavorites, indBookmarks, indReadingHistory).forEach {
                it.setColorFilter(CustomizationConfig.sectionIndicatorColor)
            }

            rvTopics.layoutManager = LinearLayoutManager(context)
            rvFavorites.layoutManager = LinearLayoutManager(context)

            // The ViewModel is scoped to the owner returned by root.activity(), so this fragment
            // shares that instance with others using the same owner instead of getting its own.
            val model = ViewModelProvider(root.activity()).get(MainViewModel::class.java)

            // Edit and the add-favorites row do the same thing: fire the same prompt trigger and
            // open the favorites destination. updateAdapters shows only one of the two at a time.
            tvEdit.setOnClickListener {
                PromptUtil.triggerObdeVikPrompt(it.context, "sections_fav_sections_select")
                model.openFragment("favorites")
            }
            tvAddFavorites.setOnClickListener {
                PromptUtil.triggerObdeVikPrompt(it.context, "sections_fav_sections_select")
                model.openFragment("favorites")
            }
            llBookmarks.setOnClickListener {
                model.openFragment("saved")
            }
            llReadingHistory.setOnClickListener {
                model.openFragment("articlehistory")
            }

            // When search is disabled the view is only hidden; the listener below is still
            // attached.
            searchView.isVisible = !CustomizationConfig.isSearchDisabled
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Focus is cleared before navigating. Returning true marks the submit as handled,
                // and the query, which may be null, is passed along to the search destination.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    searchView.clearFocus()
                    model.openFragment("search", query)
                    return true
                }

                // Returning false leaves typing to the default behavior, so no search runs until
                // the query is submitted.
                override fun onQueryTextChange(newText: String?): Boolean = false
            })

            // Any scroll of the page hides the soft keyboard, whatever the direction or distance.
            scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, _, _, _ ->
                requireActivity().hideKeyboard()
            })
        }

        // Sent on each view creation, not on each resume.
        AnalyticsCollector.sendScreenEvent("Sections")
    }

    /**
     * With an empty favorites list, Edit is hidden, the add-favorites row is shown and the
     * favorites list gets an empty adapter. With one or more favorites, it is the other way round.
     */
    private fun updateAdapters() {
        binding.run {
            val favTopics = ProfileConfig.favoriteSectionTopics
            tvEdit.isVisible = favTopics.isNotEmpty()
            llAddFavorites.isVisible = favTopics.isEmpty()
            rvFavorites.adapter = SectionTopicAdapter(favTopics)
            rvTopics.adapter = SectionGroupAdapter(ProfileConfig.sectionGroups)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up favorites or groups changed on other screens when the user
        // comes back.
        updateAdapters()
    }

    override fun onPause() {
        // The keyboard is hidden before super.onPause so it does not stay open over the next
        // screen.
        requireActivity().hideKeyboard()
        binding.searchView.clearFocus()
        super.onPause()
    }
}
