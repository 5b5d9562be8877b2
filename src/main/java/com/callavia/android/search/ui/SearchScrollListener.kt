package com.callavia.android.search.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.FragmentSearchBinding

/**
 * Asks for the next page of the query in the search view when the last result scrolls into sight.
 */
class SearchScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val fragment: SearchFragment,
    private val binding: FragmentSearchBinding
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0 && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
            fragment.viewModel.performSearch(binding.searchView.query.toString(), false)
        }
    }
}
