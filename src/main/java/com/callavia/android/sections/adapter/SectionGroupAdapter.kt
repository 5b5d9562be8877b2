/*
 * Renders each section group as a coloured header above a nested vertical list of its sections.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.model.SectionGroup
import com.callavia.android.databinding.ItemSectionGroupBinding

/**
 * The profile's section groups: each a header over its sections.
 */
class SectionGroupAdapter(private val groups: List<SectionGroup>) : RecyclerView.Adapter<SectionGroupAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemSectionGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = groups[position]
        holder.binding.run {
            tvTitle.text = group.title
            // Header colours come from CustomizationConfig on each bind, not from the layout.
            tvTitle.setTextColor(CustomizationConfig.sectionHeaderColor)
            tvTitle.setBackgroundColor(CustomizationConfig.headerCellFillColor)
            // A new layout manager and SectionTopicAdapter are set on every bind, so a recycled
            // holder drops the sections of the group it showed before.
            rvTopics.layoutManager = LinearLayoutManager(root.context)
            rvTopics.adapter = SectionTopicAdapter(group.sections)
        }
    }

    override fun getItemCount() = groups.size

    class Holder(val binding: ItemSectionGroupBinding) : RecyclerView.ViewHolder(binding.root)
}
