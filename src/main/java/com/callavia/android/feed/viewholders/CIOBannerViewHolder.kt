/*
 * Shows a banner slot in both the main feed and the article detail lists. Each bind path passes
 * one identifier to the rlBanner view's showCIOBanner extension: feed blocks pass their id, and
 * article contents pass their assetId.
 */
package com.callavia.android.feed.viewholders

import androidx.recyclerview.widget.RecyclerView

import com.callavia.android.articledetail.ArticleDetailViewModel
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleContentViewHolder
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.utilities.showCIOBanner

class CIOBannerViewHolder(
    val binding: ItemBannerAdBinding
) : RecyclerView.ViewHolder(binding.root), MainFeedViewHolder, ArticleContentViewHolder {
    override fun bindViewHolder(block: Block) {
        binding.rlBanner.showCIOBanner(block.id)
    }

    override fun bindViewHolder(contents: ArticleContents, viewModel: ArticleDetailViewModel) {
        // Only the asset id is used here; the view model is not touched.
        binding.rlBanner.showCIOBanner(contents.assetId)
    }

    override fun updateTextSize() {

    }
}
