/*
 * Serves either the favourite or the available sections of one FavoritesViewModel, as chosen by
 * selected. Rows read the view model's lists live. A tap calls toggleTopic, and refreshing after
 * it is left to whoever observes updateAdapters. In the favourites list a drag started on the
 * handle goes through touchHelper, and the view model reports each move back through onTopicMoved.
 */
package com.callavia.android.sections.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemFavoriteBinding
import com.callavia.android.sections.viewmodel.FavoritesViewModel

/**
 * The favourite sections ([selected], reordered by dragging the handle with [touchHelper]) or the available
 * ones; tapping a row moves it to the other list.
 */
class FavoritesAdapter(
    private val viewModel: FavoritesViewModel,
    private val selected: Boolean,
    private val touchHelper: ItemTouchHelper? = null
) : RecyclerView.Adapter<FavoritesAdapter.Holder>() {

    init {
        // Only the favourites adapter registers; a second favourites adapter would replace the
        // first one's callback.
        if (selected) viewModel.onTopicMoved = this::notifyItemMoved
    }

    /**
     * A getter, so the row count and rows always follow the view model's current lists.
     */
    private val topics get() = if (selected) viewModel.selected else viewModel.available

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemFavoriteBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val topic = topics[position]
        holder.binding.run {
            root.setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
            tvTitle.text = topic.title
            tvTitle.setTextColor(CustomizationConfig.sectionTextColor)
            ivAction.setImageResource(if (selected) android.R.drawable.ic_delete else android.R.drawable.ic_input_add)
            root.setOnClickListener { viewModel.toggleTopic(topic) }
            ivDrag.visibility = if (touchHelper != null) View.VISIBLE else View.GONE
            // The drag starts on touch-down, without waiting for a long press; returning false
            // leaves the event unconsumed.
            ivDrag.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper?.startDrag(holder)
                false
            }
        }
    }

    override fun getItemCount() = topics.size

    class Holder(val binding: ItemFavoriteBinding) : RecyclerView.ViewHolder(binding.root)
}
