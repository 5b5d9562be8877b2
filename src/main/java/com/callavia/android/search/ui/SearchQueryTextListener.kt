package com.callavia.android.search.ui

import androidx.appcompat.widget.SearchView
import com.callavia.android.databinding.FragmentSearchBinding

/**
 * A submitted query starts a new search; typing alone searches nothing.
 */
class SearchQueryTextListener(
    private val binding: FragmentSearchBinding,
    private val fragment: SearchFragment
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Dropping focus closes the keyboard over the results.
        binding.searchView.clearFocus()
        fragment.viewModel.performSearch(query.orEmpty(), true)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean = false
}
