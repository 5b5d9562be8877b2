/*
 * Shows read articles from a fixed list, one ItemAssetBinding row each, and reopens an article on
 * tap through openAsset, giving "history" as the source.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemAssetBinding
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.utilities.openAsset

/**
 * Articles read, as DbUtil lists them (newest first); one opens again.
 */
class ArticleHistoryAdapter(private val history: List<ArticleHistory>) :
    RecyclerView.Adapter<ArticleHistoryAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = history[position]
        holder.binding.tvTitle.text = item.title
        // Keeps what comes before the first 'T', so an ISO timestamp shows only its date part; a
        // value without 'T' stays whole, and null leaves the date empty.
        holder.binding.tvDate.text = item.publishedDate?.substringBefore('T')
        holder.binding.root.setOnClickListener {
            // A null asset type or url is passed on as an empty string.
            openAsset(it.context, item.id, item.assetType.orEmpty(), "history", item.url.orEmpty())
        }
    }

    override fun getItemCount() = history.size

    class Holder(val binding: ItemAssetBinding) : RecyclerView.ViewHolder(binding.root)
}
