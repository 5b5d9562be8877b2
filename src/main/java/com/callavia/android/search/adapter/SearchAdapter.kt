/*
 * Holds the current result list and shows each item's title and date. setItems replaces the whole
 * list, and tapping a row hands that item and source to openAsset.
 */
package com.callavia.android.search.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemAssetBinding
import com.callavia.android.search.model.SearchItem
import com.callavia.android.utilities.openAsset

/**
 * Search results; one opens as an asset from [source].
 */
class SearchAdapter(private val source: String) : RecyclerView.Adapter<SearchAdapter.Holder>() {

    private var items = listOf<SearchItem>()

    /**
     * There is no diffing, so every row is rebound.
     */
    fun setItems(list: List<SearchItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        // Keeps only the text before the first 'T', so a value without one shows whole and null
        // leaves the date empty.
        holder.binding.tvDate.text = item.updateTime?.substringBefore('T')
        holder.binding.root.setOnClickListener {
            openAsset(it.context, item, source)
        }
    }

    override fun getItemCount() = items.size

    class Holder(val binding: ItemAssetBinding) : RecyclerView.ViewHolder(binding.root)
}
