/*
 * Everything shown comes from ArticleDetailViewModel's LiveData. An arriving article fills the
 * header, then saves the history entry, looks up the bookmark, checks access, and sets up related
 * content and the topic switch. articleContents becomes a ConcatAdapter: the viewable rows first,
 * then the children and related SearchAdapters. Both scrolling and the end of each load call
 * loadChildren to request the next page. The article is loaded only while the view model holds
 * none, and access is checked again on returning to the screen.
 */
package com.callavia.android.articledetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.articledetail.viewholders.ArticleContentViewHolder
import com.callavia.android.articledetail.viewholders.ArticleWebViewHolder
import com.callavia.android.base.ASSETS_FOOTER
import com.callavia.android.base.ASSETS_HTML_ID
import com.callavia.android.base.ASSETS_HTML_TABLE
import com.callavia.android.base.ASSETS_TWITTER
import com.callavia.android.base.ASSETS_YOUTUBE
import com.callavia.android.base.ASSET_ID
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.CIO_BANNER
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivityArticleDetailBinding
import com.callavia.android.databinding.ArticleAssetWebviewBinding
import com.callavia.android.databinding.ItemAssetBinding
import com.callavia.android.databinding.ItemBannerAdBinding
import com.callavia.android.databinding.ItemTextBinding
import com.callavia.android.db.DbUtil
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.model.SearchItem
import com.callavia.android.feed.viewholders.CIOBannerViewHolder
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.EXTRA_SOURCE
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.setClickableHtml
import com.callavia.android.utilities.showMeterMessage
import com.callavia.android.utilities.showPaywall
import com.callavia.android.utilities.showUpgradeMessage
import com.callavia.bloxsdk.AccessControl
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One asset: title, the rows that have view holders, a bookmark button, and the paywall, meter or upgrade
 * message that AccessControl asks for. Opening it records the asset in the reading history. Below the rows: the
 * collection's children (a page more whenever the end is in view) and related content; a paging gallery gets
 * previous/next buttons and an article with a push topic a switch for it.
 */
@AndroidEntryPoint(BaseActivity::class)
class ArticleDetailActivity : Hilt_ArticleDetailActivity() {
    /**
     * Scoped to the activity, so it and its LiveData values outlive a recreation.
     */
    private val viewModel: ArticleDetailViewModel by viewModels()
    private lateinit var binding: ActivityArticleDetailBinding
    /**
     * The same two adapter instances go into every new ConcatAdapter, so rebuilding the rows keeps
     * the children and related lists in place.
     */
    private val children = SearchAdapter("collection")
    private val related = SearchAdapter("related")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityArticleDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.setBackgroundColor(viewModel.getBackgroundColor())
        binding.rvContent.layoutManager = LinearLayoutManager(this)
        // Rows of any type outside these lists are dropped here. Without this, RowAdapter's
        // fallback view type 0 would give them a web view holder. Each emission builds a fresh
        // RowAdapter.
        viewModel.articleContents.observe(this) { rows ->
            val shown = RowAdapter(rows.filter { it.assetType in WEB_TYPES + SHORT_TYPES + TEXT_TYPES || it.assetType == CIO_BANNER })
            binding.rvContent.adapter = ConcatAdapter(shown, children, related)
        }
        // resourceUrl is passed by name; the other fields go by position, so their order must
        // follow SearchItem's constructor.
        viewModel.children.observe(this) { list ->
            children.setItems(list.map { SearchItem(it.id, it.title, it.type, it.startTime, it.url, it.summary, it.updateTime, resourceUrl = it.resourceUrl) })
        }
        // RecyclerView also calls onScrolled after a layout change with dx and dy at 0. The checks
        // in loadChildren decide whether a page is actually requested.
        binding.rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = loadChildren()
        })
        binding.bPrevious.setOnClickListener { viewModel.switchDynamicAsset(false) }
        binding.bNext.setOnClickListener { viewModel.switchDynamicAsset(true) }
        viewModel.isLoading.observe(this) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
            // Once the list has laid out the page just handed to it.
            if (!it) binding.rvContent.post { loadChildren() }
        }
        // A re-attached observer receives the last value again, which is why the message goes back
        // to the view model right after the dialog opens.
        viewModel.errorMessage.observe(this) { message ->
            message?.let {
                DialogSimpleMessage.create(it, supportFragmentManager)
                viewModel.consumeError()
            }
        }
        // Null values are ignored, so the header keeps the previous article until a new one
        // arrives.
        viewModel.article.observe(this) { article -> article?.let { show(it) } }
        // Only the first creation loads. After a recreation the view model still holds the
        // article, and the observer above shows it.
        if (viewModel.article.value == null) {
            viewModel.loadArticle(intent.getStringExtra(ASSET_ID).orEmpty())
        }
    }

    /** Set on the way back to this screen: signing in meanwhile can change what access allows. */
    private var restarted = false

    /**
     * Called only when the activity comes back from being stopped, never on its first start; show
     * performs the first access check.
     */
    override fun onRestart() {
        super.onRestart()
        restarted = true
    }

    override fun onStart() {
        super.onStart()
        // Checked here, where the upgrade message's fragment transaction is allowed again.
        if (restarted) viewModel.article.value?.let { checkAccess(it) }
        // Cleared each time so the next plain start does not check again.
        restarted = false
    }

    /**
     * Runs for every article the view model emits, including ones loaded from a series row. The
     * history entry, bookmark button and topic switch are rebuilt each time.
     */
    private fun show(article: Article) {
        binding.tvTitle.text = article.title
        binding.tvTitle.setTextColor(viewModel.getMainTextColor())
        binding.tvByline.text = article.byline
        binding.tvByline.setTextColor(viewModel.getMainTextColor())
        // Built before the lookup and captured by the button's listener, so a toggle saves or
        // deletes this exact record.
        val bookmark = Bookmark(article.id, article.title, article.startTime, article.previewImage, article.type, article.resourceUrl, false)
        // The history write and the bookmark lookup run in turn on the IO dispatcher. Until both
        // finish, the button keeps whatever label and listener it had before.
        lifecycleScope.launch {
            val bookmarked = withContext(Dispatchers.IO) {
                DbUtil.saveArticleHistory(
                    ArticleHistory(
                        article.id, intent.getStringExtra(EXTRA_SOURCE), article.title, article.type, article.url,
                        article.previewImage, System.currentTimeMillis(), article.startTime, null
                    )
                )
                DbUtil.isBookmarked(article.id)
            }
            showBookmark(bookmark, bookmarked)
        }
        checkAccess(article)
        binding.llPaging.visibility = if (article.presentation == "paging_gallery") View.VISIBLE else View.GONE
        // Looks only at the rows the view model already holds. runOnUiThread lets the callback
        // come from any thread; on the main thread it runs at once.
        if (viewModel.articleContents.value.orEmpty().any { it.assetType == "related_content" }) {
            viewModel.loadRelatedContent { runOnUiThread { related.setItems(it) } }
        }
        // Only the first matching topic gets the switch. Passing false keeps subscribed topics in
        // the list, so the switch can appear checked.
        val topic = NotificationConfig.getNotificationPromptsForArticle(article, false).firstOrNull()
        binding.swTopic.visibility = if (topic == null) View.GONE else View.VISIBLE
        if (topic != null) {
            binding.swTopic.text = topic.label
            binding.swTopic.isChecked = NotificationConfig.isTopicSubscribed(topic)
            // Replaces the listener set for any earlier article, so the switch acts only on this
            // topic.
            binding.swTopic.setOnCheckedChangeListener { view, on ->
                // Either answer shows what the device is now subscribed to.
                val shown = { _: Boolean -> view.isChecked = NotificationConfig.isTopicSubscribed(topic) }
                // isPressed is false for the isChecked assignments made in code (above and in
                // shown), so those never start another subscribe or unsubscribe call.
                if (view.isPressed && on) viewModel.subscribeToNotifications(topic, shown)
                if (view.isPressed && !on) viewModel.unSubscribeFromNotifications(topic, shown)
            }
        }
    }

    /** The next page of children once the end of the list is in view. */
    private fun loadChildren() {
        // canScrollVertically(1) is false once the list's end is in view, and also when the list
        // is too short to scroll. A short article therefore asks for the next page right away.
        if (viewModel.hasMoreChildren && !binding.rvContent.canScrollVertically(1)) viewModel.loadCollectionData()
    }

    /**
     * After each toggle it calls itself with the flipped state, so the label and the next click
     * match what was just written.
     */
    private fun showBookmark(bookmark: Bookmark, bookmarked: Boolean) {
        binding.bBookmark.setText(if (bookmarked) R.string.remove_bookmark else R.string.save_bookmark)
        binding.bBookmark.setOnClickListener {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    if (bookmarked) DbUtil.deleteBookmark(bookmark, true) else DbUtil.saveBookmark(bookmark, true)
                }
                showBookmark(bookmark, !bookmarked)
            }
        }
    }

    /**
     * The access rule reaches AccessControl as its JSON text, or as null for a free asset. Each
     * restricted outcome hands layoutRestricted to a helper that shows its message; any other
     * result hides the layout.
     */
    private fun checkAccess(article: Article) {
        val result = AccessControl.checkAccess(this, article.id, article.accessRule?.toString(), UserProfile.isLoggedIn())
        val restricted = binding.layoutRestricted
        when (result.access) {
            AccessControl.METERED -> restricted.showMeterMessage(result)
            AccessControl.DENIED -> restricted.showPaywall(result, article.id)
            AccessControl.UPGRADE -> restricted.showUpgradeMessage(result, article.id)
            else -> restricted.root.visibility = View.GONE
        }
    }

    /**
     * An inner class, so the holders can reach the view model's colours and the activity for
     * opening assets.
     */
    private inner class RowAdapter(private val rows: List<ArticleContents>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The checks run in order: CIO_BANNER gives 1, a short type 2 and a text type 3.
         * Everything else is 0, which after the filtering means the web types. For example,
         * "series_short" gives 2 and "para" gives 3.
         */
        override fun getItemViewType(position: Int) =
            if (rows[position].assetType == CIO_BANNER) 1 else if (rows[position].assetType in SHORT_TYPES) 2
            else if (rows[position].assetType in TEXT_TYPES) 3 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 1) {
                CIOBannerViewHolder(ItemBannerAdBinding.inflate(inflater, parent, false))
            } else if (viewType == 2) {
                ShortItemHolder(ItemAssetBinding.inflate(inflater, parent, false))
            } else if (viewType == 3) {
                TextHolder(ItemTextBinding.inflate(inflater, parent, false))
            } else {
                ArticleWebViewHolder(ArticleAssetWebviewBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            // TextHolder binds here and returns. Banner and web holders go through the cast below,
            // which needs both to implement ArticleContentViewHolder.
            if (holder is TextHolder) return holder.binding.root.run {
                setClickableHtml(row.content)
                setTextColor(viewModel.getMainTextColor())
            }
            if (holder !is ShortItemHolder) return (holder as ArticleContentViewHolder).bindViewHolder(row, viewModel)
            // A load-more row loads the asset with the row's id through loadArticle. Any other
            // short row opens the matching item from the series' short list.
            val loadMore = row.assetType == "series_load_more"
            holder.binding.tvTitle.text = if (loadMore) getString(R.string.load_more) else row.title
            holder.binding.tvDate.text = row.byline
            holder.itemView.setOnClickListener {
                // This ends the click right after the load starts; the result arrives through the
                // article and rows observers.
                if (loadMore) return@setOnClickListener viewModel.loadArticle(row.assetId, true)
                // The member as the series' short list holds it.
                viewModel.moreArticle?.dynamicContentModel?.shortContentModels?.firstOrNull { it.id == row.assetId }
                    ?.let { openAsset(this@ArticleDetailActivity, it, "series") }
            }
        }

        override fun getItemCount() = rows.size
    }

    /** A short item of a series or timeline, its load-more row, or a paging gallery's item. */
    private class ShortItemHolder(val binding: ItemAssetBinding) : RecyclerView.ViewHolder(binding.root)

    /** A paragraph or list of the story. */
    private class TextHolder(val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        /**
         * Rows the web view holder shows. Any type outside these lists and CIO_BANNER never
         * reaches RowAdapter.
         */
        private val WEB_TYPES = listOf(ASSETS_HTML_TABLE, ASSETS_YOUTUBE, ASSETS_TWITTER, ASSETS_FOOTER, ASSETS_HTML_ID)
        /**
         * Expands to eight types: series_article, series_image, series_short, timeline_article,
         * timeline_image, timeline_short, series_load_more and paging_gallery.
         */
        private val SHORT_TYPES = listOf("series", "timeline").flatMap { listOf("${it}_article", "${it}_image", "${it}_short") } +
            "series_load_more" + "paging_gallery"
        private val TEXT_TYPES = listOf("para", "text", "list")
    }
}
