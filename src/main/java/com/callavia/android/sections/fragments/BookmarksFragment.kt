/*
 * Displays saved bookmarks as a horizontal strip of lists from viewModel.lists and a vertical list
 * of bookmarks from viewModel.bookmarks. The fragment only observes LiveData from a Hilt-provided
 * BookmarkViewModel and replaces the matching adapter whenever a new value arrives. The strip's
 * adapter is given the view model itself as well as the data. Loading starts at the end of view
 * creation, with a different view-model call depending on whether the user is logged in.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentBookmarksBinding
import com.callavia.android.sections.adapter.BookmarkAdapter
import com.callavia.android.sections.adapter.BookmarkAssetTypeAdapter
import com.callavia.android.sections.viewmodel.BookmarkViewModel
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class BookmarksFragment : Hilt_BookmarksFragment(R.layout.fragment_bookmarks) {

    private val viewModel: BookmarkViewModel by viewModels()

    lateinit var binding: FragmentBookmarksBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        binding = FragmentBookmarksBinding.bind(view)
        binding.rvBookmarks.layoutManager = LinearLayoutManager(requireContext())
        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.rvAssetTypes.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        viewModel.isLoading.observe(viewLifecycleOwner) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        // LiveData hands its latest value to every new observer, for example after the view is
        // recreated. Calling consumeError right after showing the dialog keeps the same message
        // from being shown twice.
        viewModel.errorMessage.observe(viewLifecycleOwner) {
            it?.let {
                DialogSimpleMessage.create(it, childFragmentManager)
                viewModel.consumeError()
            }
        }

        viewModel.lists.observe(viewLifecycleOwner) {
            // The empty label depends on the lists being empty, not the bookmarks, so an empty
            // bookmark list under existing lists shows no label.
            binding.tvEmptyList.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            binding.rvAssetTypes.adapter = BookmarkAssetTypeAdapter(viewModel, it)
        }

        viewModel.bookmarks.observe(viewLifecycleOwner) {
            binding.rvBookmarks.adapter = BookmarkAdapter(it)
        }

        // A logged-in user gets syncBookmarks. Anyone else gets only getBookmarkLists. Both report
        // back through the observers registered above.
        if (UserProfile.isLoggedIn()) {
            viewModel.syncBookmarks()
        } else {
            viewModel.getBookmarkLists()
        }

        AnalyticsCollector.sendScreenEvent("Saved")
    }
}
