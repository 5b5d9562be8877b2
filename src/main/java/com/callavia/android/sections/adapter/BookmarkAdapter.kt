/*
 * Lists bookmarks from a fixed list, one ItemAssetBinding row each; a tap opens the bookmark's
 * asset through openAsset, giving "bookmarks" as the source.
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemAssetBinding
import com.callavia.android.db.model.Bookmark
import com.callavia.android.utilities.openAsset

/**
 * The bookmarks of the selected type; one opens as its asset.
 */
class BookmarkAdapter(private val bookmarks: List<Bookmark>) : RecyclerView.Adapter<BookmarkAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAssetBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bookmark = bookmarks[position]
        holder.binding.tvTitle.text = bookmark.title
        // Only the part before 'T' is shown, so a timestamp keeps its date part; null leaves the
        // field empty.
        holder.binding.tvDate.text = bookmark.date?.substringBefore('T')
        holder.binding.root.setOnClickListener {
            // Unlike history rows, the title is passed too; a null content type, media url or
            // title becomes an empty string.
            openAsset(it.context, bookmark.id, bookmark.contentType.orEmpty(), "bookmarks", bookmark.mediaUrl.orEmpty(), bookmark.title.orEmpty())
        }
    }

    override fun getItemCount() = bookmarks.size

    class Holder(val binding: ItemAssetBinding) : RecyclerView.ViewHolder(binding.root)
}
