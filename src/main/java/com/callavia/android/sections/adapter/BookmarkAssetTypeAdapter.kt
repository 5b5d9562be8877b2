/*
 * Draws a row of bookmark types from label-to-type pairs and highlights the one equal to the view
 * model's typeSelected. A tap hands the type to selectBookmarkList and redraws the row.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemTextBinding
import com.callavia.android.sections.viewmodel.BookmarkViewModel

/**
 * The row of bookmark types (label to type); choosing one lists its bookmarks.
 */
class BookmarkAssetTypeAdapter(
    private val viewModel: BookmarkViewModel,
    private val lists: List<Pair<String, String>>
) : RecyclerView.Adapter<BookmarkAssetTypeAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (label, type) = lists[position]
        holder.binding.root.apply {
            text = label
            // The highlight is worked out from typeSelected on every bind, so the adapter keeps no
            // selection of its own.
            if (type == viewModel.typeSelected) {
                CustomizationConfig.setSelectedColors(this)
            } else {
                CustomizationConfig.setUnselectedColors(this)
            }
            setOnClickListener {
                viewModel.selectBookmarkList(type)
                // Rebinds every row after selectBookmarkList runs, so each row's colours are set
                // again from typeSelected.
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount() = lists.size

    class Holder(val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root)
}
