/*
 * Lets the user arrange favourite topics in two lists backed by one FavoritesViewModel: selected
 * topics, which can be reordered by dragging, and available topics. It also stores whether the
 * favourites slider is shown and applies CustomizationConfig colours. Both adapters read from the
 * view model and are not refreshed directly. The view model sets updateAdapters to true, the
 * observer redraws both lists and then calls adaptersUpdated to acknowledge. This makes the flag a
 * one-shot signal. The drag helper has to exist before the selected adapter, because that adapter
 * receives it.
 */
package com.callavia.android.sections.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.FragmentFavoritesBinding
import com.callavia.android.db.Prefs
import com.callavia.android.sections.adapter.FavoritesAdapter
import com.callavia.android.sections.viewmodel.FavoritesViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class FavoritesFragment : Hilt_FavoritesFragment(R.layout.fragment_favorites) {

    private val viewModel: FavoritesViewModel by viewModels()

    lateinit var binding: FragmentFavoritesBinding

    private lateinit var touchHelper: ItemTouchHelper
    private lateinit var selectedAdapter: FavoritesAdapter
    private lateinit var availableAdapter: FavoritesAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentFavoritesBinding.bind(view)

        // Only vertical drags are allowed. The swipe flags are 0, so onSwiped is never triggered.
        val touchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // The view model gets the from and to positions. Dragging the third row above the
                // first, for example, calls moveTopic(2, 0). The lists only redraw when the
                // updateAdapters observer in this class notifies the adapters.
                viewModel.moveTopic(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // No swipe directions are enabled
            }
        }

        // The helper is attached to the selected list only, so the available list cannot be
        // dragged. It must be assigned before it is passed to the selected adapter, because
        // reading an unassigned lateinit field throws.
        touchHelper = ItemTouchHelper(touchHelperCallback)
        touchHelper.attachToRecyclerView(binding.rvSelected)

        binding.rvAvailable.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSelected.layoutManager = LinearLayoutManager(requireContext())

        // The Boolean separates the available instance (false) from the selected instance (true).
        // Both share the same view model.
        availableAdapter = FavoritesAdapter(viewModel, false)
        binding.rvAvailable.adapter = availableAdapter

        selectedAdapter = FavoritesAdapter(viewModel, true, touchHelper)
        binding.rvSelected.adapter = selectedAdapter

        // The saved state is applied before the listener is set. Otherwise restoring a checked box
        // would fire the prompt, the analytics event and the preference write as if the user had
        // toggled it.
        binding.cbSlider.isChecked = Prefs.shouldShowFavoritesSlider()
        binding.cbSlider.setOnCheckedChangeListener { _, isChecked ->
            val context = requireActivity()
            PromptUtil.triggerObdeVikPrompt(context, "sections_favorite_toggle")
            val bundle = Bundle()
            // Checking logs appearance=1 and unchecking logs appearance=0.
            bundle.putInt("appearance", if (isChecked) 1 else 0)
            AnalyticsCollector.sendFirebaseEvent(
                "slider_appearance",
                bundle
            )
            Prefs.setShowFavoritesSlider(isChecked)
        }

        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.tvHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvHeaderDescription.setTextColor(CustomizationConfig.sectionTextColor)
        binding.cbSlider.setTextColor(CustomizationConfig.sectionTextColor)

        binding.tvSelectedHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvSelectedHeader.setBackgroundColor(CustomizationConfig.headerCellFillColor)

        binding.tvAvailableHeader.setTextColor(CustomizationConfig.sectionHeaderColor)
        binding.tvAvailableHeader.setBackgroundColor(CustomizationConfig.headerCellFillColor)

        binding.tvHeadlines.setTextColor(CustomizationConfig.sectionTextColor)
        binding.ivHome.setColorFilter(CustomizationConfig.sectionTextColor)

        binding.tvHeadlines.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)

        // notifyDataSetChanged rebinds every row in both lists, because the observer carries no
        // detail about what changed.
        viewModel.updateAdapters.observe(viewLifecycleOwner) {
            if (it) {
                availableAdapter.notifyDataSetChanged()
                selectedAdapter.notifyDataSetChanged()
                // Resetting the flag means a redelivered true, for example after the view is
                // recreated, does not trigger the refresh again.
                viewModel.adaptersUpdated()
            }
        }

        AnalyticsCollector.sendScreenEvent("Settings (Section)")
    }
}
