/*
 * Shows section titles as plain rows, coloured from CustomizationConfig, with no click handling.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.model.SectionTopic
import com.callavia.android.databinding.ItemTextBinding

/**
 * Section names, one a row.
 */
class SectionTopicAdapter(private val topics: List<SectionTopic>) : RecyclerView.Adapter<SectionTopicAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The row's root view is the text view itself, so the title and colours are set on the
        // root.
        holder.binding.root.apply {
            text = topics[position].title
            setTextColor(CustomizationConfig.sectionTextColor)
            // The colours are applied on every bind, so a recycled row never keeps colours set for
            // another row.
            setBackgroundColor(CustomizationConfig.sectionCellBackgroundColor)
        }
    }

    override fun getItemCount() = topics.size

    class Holder(val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root)
}
