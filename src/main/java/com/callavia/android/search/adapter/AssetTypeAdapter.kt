/*
 * Shows each label as a text view colored by whether its type equals SearchViewModel.typeSelected.
 * A tap stores the new type, rebinds all rows, and then runs onSelected.
 */
package com.callavia.android.search.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemTextBinding
import com.callavia.android.search.viewmodel.SearchViewModel

/**
 * The row of asset types (label to type) to search; choosing one selects it and calls [onSelected].
 */
class AssetTypeAdapter(
    private val viewModel: SearchViewModel,
    private val types: List<Pair<String, String>>,
    private val onSelected: () -> Unit
) : RecyclerView.Adapter<AssetTypeAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (label, type) = types[position]
        holder.binding.root.apply {
            text = label
            // Colors are set on every bind in both branches, because a recycled view keeps the
            // colors of its previous row.
            if (type == viewModel.typeSelected) {
                CustomizationConfig.setSelectedColors(this)
            } else {
                CustomizationConfig.setUnselectedColors(this)
            }
            setOnClickListener {
                // The type is stored before the rebind so every row compares against the new
                // selection, which turns the previous one back to unselected colors.
                viewModel.setTypeSelected(type)
                notifyDataSetChanged()
                onSelected()
            }
        }
    }

    override fun getItemCount() = types.size

    class Holder(val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root)
}
