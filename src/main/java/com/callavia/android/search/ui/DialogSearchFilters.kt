/*
 * Loads the filter values from the parent search screen's SearchViewModel into two spinners and a
 * text field. Apply writes them back and reposts the query passed to show, so the search runs
 * again.
 */
package com.callavia.android.search.ui

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.DialogSearchFiltersBinding
import com.callavia.android.search.viewmodel.SearchViewModel

/**
 * Sort order, date range and excluded words of the search screen it is shown over; applying them searches
 * the query again.
 */
class DialogSearchFilters : DialogFragment(R.layout.dialog_search_filters) {

    /**
     * Shares the parent fragment's view model, so the dialog must be shown with that fragment's
     * childFragmentManager, or requireParentFragment throws.
     */
    private val viewModel: SearchViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = DialogSearchFiltersBinding.bind(view)
        binding.spSort.setSelection(viewModel.sortIndex)
        binding.spDateRange.setSelection(viewModel.dateRangeIndex)
        binding.etExclude.setText(viewModel.exclude)
        CustomizationConfig.setSelectedColors(binding.bApply)
        binding.bApply.setOnClickListener {
            // All three values are written before the query is posted, so the search that runs
            // again reads the new filters.
            viewModel.sortIndex = binding.spSort.selectedItemPosition
            viewModel.dateRangeIndex = binding.spDateRange.selectedItemPosition
            viewModel.exclude = binding.etExclude.text.toString()
            // Posting an unchanged query still notifies observers, since LiveData does not skip
            // equal values.
            viewModel.query.postValue(requireArguments().getString(QUERY))
            dismiss()
        }
    }

    companion object {
        private const val QUERY = "query"

        fun show(manager: FragmentManager, query: String) {
            DialogSearchFilters().apply { arguments = bundleOf(QUERY to query) }.show(manager, "search_filters")
        }
    }
}
