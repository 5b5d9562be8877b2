/*
 * Loads an article through the repository on the IO dispatcher and turns it into a flat list of
 * ArticleContents rows in buildContent. Article, rows, loading and error state are published
 * through LiveData. buildContent picks a header row, maps each content element to one row, and
 * then adds rows by presentation: for mixed-mode articles it adds gallery or series rows, and for
 * plain articles it adds banner ads, a notification prompt and an authors box, with footer rows
 * last. Child articles are paged in groups of up to 15 by loadCollectionData, and each page's job
 * joins the previous one. Subscribing registers the Firebase token once, keeps it in Prefs, then
 * subscribes and sends an analytics event.
 */
package com.callavia.android.articledetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.segment.analytics.kotlin.core.compat.Builders
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.appsetup.config.NotificationConfig
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.ArticleContents
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.ContextUtil
import com.callavia.android.utilities.isHtml
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Paging state (lastLoadedChildIndex, loadedChildren, childrenPage) lives across
 * loadCollectionData calls. _moreArticle is written from the IO coroutine of a loadMore load and
 * read by buildContent and isLastCollectionLoaded.
 */
@HiltViewModel
class ArticleDetailViewModel @Inject constructor(
    private val repository: ArticleDetailRepository,
    private val contextUtil: ContextUtil, private val notificationRepository: NotificationRepository
) :
    ViewModel() {
    /**
     * Position in the child id list where the next loadCollectionData page starts. It moves to the
     * page end before that page's fetches run, and hasMoreChildren compares the article's child
     * count against it.
     */
    private var lastLoadedChildIndex = 0
    private val _article = MutableLiveData<Article?>()
    val article: LiveData<Article?>
        get() = _article
    private var _moreArticle: Article? = null
    /**
     * Falls back to the published article until a loadMore load has stored its result, so readers
     * always get the latest loaded version of the article.
     */
    val moreArticle: Article?
        get() {
            if (_moreArticle != null) {
                return _moreArticle
            }
            return _article.value
        }

    private val _articleContents = MutableLiveData<List<ArticleContents>>()
    val articleContents: LiveData<List<ArticleContents>>
        get() = _articleContents

    private val _isLoading: MutableLiveData<Boolean> = MutableLiveData(false)
    val isLoading: LiveData<Boolean>
        get() = _isLoading
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?>
        get() = _errorMessage

    /**
     * Posting null lets an observer that has shown the message leave nothing pending for the next
     * observation.
     */
    fun consumeError() {
        _errorMessage.postValue(null)
    }

    private val _textSize = MutableLiveData<Int?>()
    val textSize: LiveData<Int?>
        get() = _textSize

    fun updateTextSize(newSize: Int) {
        _textSize.postValue(newSize)
    }

    private val _isShowingGrid = MutableLiveData(false)
    val isShowingGrid: LiveData<Boolean>
        get() = _isShowingGrid

    fun toggleShowingGrid() {
        // The !! holds because the field starts at false and is only ever set to its own negation.
        _isShowingGrid.postValue(_isShowingGrid.value!!.not())
    }

    private val _children: MutableLiveData<List<Article>> = MutableLiveData()
    val children: LiveData<List<Article>>
        get() = _children
    /**
     * Holds every child fetched so far, across all pages. Each page posts a copy of this whole
     * list, not just its own items.
     */
    private val loadedChildren: MutableList<Article> = mutableListOf()
    /**
     * The most recent page job. The next page joins it before fetching, so pages append in the
     * order they were requested.
     */
    private var childrenPage: Job? = null
    /**
     * Read once when the view model is built, so getBackgroundColor returns this captured value
     * rather than the current config value.
     */
    private val backgroundColor = CustomizationConfig.articleBackgroundColor
    /**
     * With no article or no children this is 0 > index, so it is false.
     */
    val hasMoreChildren: Boolean
        get() = (article.value?.children?.size ?: 0) > lastLoadedChildIndex

    fun isImageCollection(): Boolean {
        return article.value?.isImageCollection ?: false
    }

    fun isLastCollectionLoaded(): Boolean {
        // Compares the full items held (in moreArticle, or in the article itself when no loadMore
        // result exists) with the short items of the published article. Both sides being null also
        // counts as equal, so the result is true.
        return moreArticle?.dynamicContentModel?.fullContentModels?.size ==
                _article.value?.dynamicContentModel?.shortContentModels?.size
    }

    fun getMainTextColor(): Int {
        return if (isImageCollection()) CustomizationConfig.collectionTextColor else CustomizationConfig.articleTextColor
    }

    fun getBackgroundColor(): Int {
        return backgroundColor
    }

    @Suppress("TooGenericExceptionCaught")
    fun loadArticle(id: String, loadMore: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.postValue(true)
            try {
                val article = repository.getArticle(id)

                // buildContent runs before _moreArticle is assigned and reads moreArticle. So on a
                // loadMore call it sizes the short list from the previously held result.
                _articleContents.postValue(
                    buildContent(article, loadMore = loadMore)
                )

                if (!loadMore) {
                    _article.postValue(article)
                } else {
                    _moreArticle = article
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                _errorMessage.postValue(e.message ?: "Error")
            }
            _isLoading.postValue(false)
        }
    }

    /**
     * Moves selectedFullItem one step within the short list and rebuilds the rows. At either end
     * it returns without posting anything. Example: with 5 short items, forward from 3 passes (3 <
     * 4) and gives 4, while forward from 4 does nothing.
     */
    fun switchDynamicAsset(isForward: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The current article object is changed in place and then posted again. It is not
            // copied.
            val article = _article.value ?: return@launch

            if (isForward) {
                if ((article.dynamicContentModel?.selectedFullItem ?: 0) <
                    (article.dynamicContentModel?.shortContentModels?.size ?: 0) - 1
                ) {
                    article.dynamicContentModel = article.dynamicContentModel?.copy(
                        selectedFullItem = (article.dynamicContentModel?.selectedFullItem ?: 0) + 1
                    )
                } else {
                    return@launch
                }
            } else {
                if ((article.dynamicContentModel?.selectedFullItem ?: 0) != 0) {
                    article.dynamicContentModel = article.dynamicContentModel?.copy(
                        selectedFullItem = (article.dynamicContentModel?.selectedFullItem ?: 0) - 1
                    )
                } else {
                    return@launch
                }
            }

            // buildContent runs with its default flags here, so loadMore is false and the short
            // list size is not extended.
            _articleContents.postValue(
                buildContent(article)
            )

            _article.postValue(article)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun loadChildArticle(id: String, showProgress: Boolean = false, resultListener: (Article) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            if (showProgress) {
                _isLoading.postValue(true)
            }

            try {
                resultListener(repository.getArticle(id))
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            if (showProgress) {
                _isLoading.postValue(false)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun loadRelatedContent(resultListener: (List<SearchItem>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val relatedContent = mutableListOf<SearchItem>()

            try {
                var tag = ""

                article.value?.sectionTags?.forEach {
                    if (!it.contains(" ")) {
                        tag += "$it,"
                    }
                }

                // Drops the trailing comma. With no usable tags the query stays empty and is
                // passed on as it is.
                if (tag.endsWith(",")) {
                    tag = tag.substring(0, tag.length - 1)
                }

                val externalStories = repository.getRelatedContent(tag)

                externalStories.items.forEach {
                    if ((it.id != article.value?.id) && (relatedContent.size < 8)) {
                        relatedContent.add(it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            resultListener(relatedContent)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun subscribeToNotifications(topic: NotificationTopic, listener: (subscribed: Boolean) -> Unit) {
        viewModelScope.launch {
            _isLoading.postValue(true)

            try {
                // The token is registered only once. After a successful registration it is stored
                // in Prefs, and later calls go straight to subscribe. A failed registration
                // reports false, clears loading and returns before subscribing.
                if (!Prefs.isFirebaseTokenRegistered()) {
                    val firebaseToken = notificationRepository.getFirebaseToken()

                    val tokenRegistered = notificationRepository.registerFirebaseToken(firebaseToken)

                    if (tokenRegistered) {
                        Prefs.setFirebaseToken(firebaseToken)
                    } else {
                        listener(false)
                        _isLoading.postValue(false)
                        return@launch
                    }
                }

                // The token is read back from Prefs, so this uses the value stored just above or
                // in an earlier call.
                val subscribed = notificationRepository.subscribe(Prefs.getFirebaseToken(), topic.id)
                if (subscribed) {
                    // The local topic list and the analytics event change only when subscribing
                    // succeeds. The listener gets the result either way.
                    NotificationConfig.addSubscribedTopic(topic)

                    val eventParams = Builders.buildJsonObject {
                        it.put("name", "Article")
                            .put("medium", "none")
                            .put("source", "direct")
                            .put("content", topic.label)
                    }

                    AnalyticsCollector.sendSegmentEvent("Push Notification Subscribe", eventParams)
                }
                listener(subscribed)
            } catch (e: Exception) {
                e.printStackTrace()
                listener(false)
            }

            _isLoading.postValue(false)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun unSubscribeFromNotifications(topic: NotificationTopic, listener: (unSubscribed: Boolean) -> Unit) {
        viewModelScope.launch {
            _isLoading.postValue(true)

            try {
                val unSubscribed = notificationRepository.unsubscribe(Prefs.getFirebaseToken(), topic.id)
                if (unSubscribed) {
                    NotificationConfig.removeSubscribedTopic(topic)

                    val eventParams = Builders.buildJsonObject {
                        it.put("name", "Article")
                            .put("medium", "none")
                            .put("source", "direct")
                            .put("content", topic.label)
                    }

                    AnalyticsCollector.sendSegmentEvent("Push Notification Unsubscribe", eventParams)
                }

                listener(unSubscribed)
            } catch (e: Exception) {
                e.printStackTrace()
                listener(false)
            }

            _isLoading.postValue(false)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun loadCollectionData(collectionIds: List<String> = listOf()) {
        if (isLoading.value == true && collectionIds.isEmpty()) {
            return
        }

        // Set at once (the caller is on the main thread), so a second call before this page ends is skipped.
        _isLoading.value = true

        // The start is saved, and lastLoadedChildIndex is moved to the page end, before the
        // coroutine runs. So a following call starts after this page even while this page is still
        // loading.
        val startingChildIndexSnapShot = lastLoadedChildIndex

        // Ids from the argument and ids from the article share the same lastLoadedChildIndex, so
        // both sources use one paging position.
        val allChildIds: List<String> =
            if (collectionIds.isEmpty()) { (article.value?.children?.map { it.id } ?: listOf()) } else collectionIds

        var endingChildIndexSnapShot = allChildIds.size
        if ((startingChildIndexSnapShot + 15) < endingChildIndexSnapShot) {
            endingChildIndexSnapShot = (startingChildIndexSnapShot + 15)
        }

        lastLoadedChildIndex = endingChildIndexSnapShot

        // Each page waits for the one before it, so pages add their children one at a time and in order.
        val previousPage = childrenPage
        childrenPage = viewModelScope.launch(Dispatchers.IO) {
            previousPage?.join()
            for (index in startingChildIndexSnapShot until endingChildIndexSnapShot) {
                try {
                    // A failed child is skipped. The page still posts the others and clears
                    // loading.
                    loadedChildren.add(repository.getArticle(allChildIds[index]))
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            _children.postValue(loadedChildren.toList())
            _isLoading.postValue(false)
        }
    }

    /**
     * Builds all rows in three stages: a header chosen by mode, one row per content element, then
     * trailing rows by presentation and config. For mixed-mode articles it also fetches child
     * items and writes a new dynamicContentModel onto the article, so it changes its argument.
     * Gallery children are built by calling itself with isChild true.
     */
    private suspend fun buildContent(
        article: Article,
        isChild: Boolean = false,
        loadMore: Boolean = false,
        isVerticalGallery: Boolean = false
    ): List<ArticleContents> {
        val content = mutableListOf<ArticleContents>()
        // Decides whether a series_load_more row is appended at the end. It is first set by the
        // short-list check, and the gallery branches and image collections then override it.
        var isLastItem = false

        if (article.isMixedMode || isChild) {
            // A child gets a header carrying its own id. A vertical-gallery child gets its own
            // header in the final else instead.
            if (isChild && !isVerticalGallery) {
                content += ArticleContents(assetType = "article_dynamic_header", assetId = article.id)
            } else if (!isVerticalGallery) {
                content += ArticleContents(assetType = "article_dynamic_header")

                // Number of short items to request: 9 for series, 100 for either gallery, and 10
                // for anything else.
                var shortContentSize = when (article.presentation) {
                    "series" -> 9
                    "paging_gallery", "vertical_gallery" -> 100
                    else -> 10
                }

                // On load more the request grows by the short items already held. For example, a
                // series already holding 9 asks for 18.
                if (loadMore) {
                    shortContentSize += (moreArticle?.dynamicContentModel?.shortContentModels?.size ?: 0)
                }

                // Articles with no listed children ask for related content by the article id.
                // Articles with children fetch each child in full, one call per child, to fill the
                // short items.
                val children = if (article.children.isEmpty()) {
                    repository.getRelatedContent("", article.id, shortContentSize)
                } else {
                    val childItems = article.children.map {
                        SearchItem(id = it.id, type = it.assetType)
                    }
                    val searchItems = Search(childItems.size, childItems)
                    val fullChildItems = searchItems.items.map { item ->
                        val child = repository.getArticle(item.id)
                        SearchItem(
                            child.id, child.title, child.type, child.startTime,
                            child.url, child.summary, child.updateTime, child.previewImage
                        )
                    }
                    Search(fullChildItems.size, fullChildItems, shortContentSize)
                }

                val childrenItems = children.items
                // Example: a total of 25 and a size of 10 give true, while a total of 7 and a size
                // of 10 give false. Totals above 100 count as 100.
                isLastItem = (shortContentSize <= children.total.coerceAtMost(100))

                when (article.presentation) {
                    "paging_gallery" -> {
                        // Only the focused child is fetched in full. It is inserted at its own
                        // index in the full list, and the other full items stay as they are
                        // already held.
                        val focusedItemIndex = article.dynamicContentModel?.selectedFullItem ?: 0
                        val focusedItemId = childrenItems[focusedItemIndex].id
                        val focusedItem = repository.getArticle(focusedItemId)
                        val fullItems =
                            (article.dynamicContentModel?.fullContentModels?.toMutableList() ?: mutableListOf())
                        fullItems.add(focusedItemIndex, focusedItem)

                        // Paging galleries never show the load-more row.
                        isLastItem = false

                        article.dynamicContentModel = (article.dynamicContentModel ?: Article.DynamicContentModel())
                            .copy(shortContentModels = childrenItems, fullContentModels = fullItems.toList())
                    }
                    "vertical_gallery" -> {
                        // Starts from moreArticle's model and points selectedFullItem two below
                        // the request size, or at 0 for sizes up to 2. For example, a size of 100
                        // gives 98.
                        article.dynamicContentModel = moreArticle?.dynamicContentModel?.copy(
                            selectedFullItem = if (shortContentSize > 2) shortContentSize - 2 else 0,
                            shortContentModels = childrenItems
                        )
                        // The next fetch position is one less than the count of full items held,
                        // so the last held item is fetched again and the one after it is new.
                        // Example: holding 3 full items fetches positions 2 and 3; holding none
                        // starts at 0.
                        val childrenFullSize =
                            if (article.dynamicContentModel?.fullContentModels.isNullOrEmpty()) {
                                0
                            } else article.dynamicContentModel!!.fullContentModels!!.size - 1

                        // A child past the end of the short list (a gallery of one, or every child
                        // already held in full) is not fetched.
                        val firstFullItem = childrenItems.getOrNull(childrenFullSize)?.let { repository.getArticle(it.id) }
                        val secondFullItem = childrenItems.getOrNull(childrenFullSize + 1)?.let { repository.getArticle(it.id) }

                        val fullItems =
                            (article.dynamicContentModel?.fullContentModels?.toMutableList() ?: mutableListOf())

                        // A fetched item is inserted only when its id is not already among the
                        // full items, so the re-fetched last item is not added twice.
                        if (firstFullItem != null && article.dynamicContentModel?.fullContentModels?.find { item -> item.id == firstFullItem.id } == null) {
                            fullItems.add(childrenFullSize, firstFullItem)
                        }

                        if (secondFullItem != null && article.dynamicContentModel?.fullContentModels?.find { item -> item.id == secondFullItem.id } == null) {
                            fullItems.add((childrenFullSize + 1), secondFullItem)
                        }

                        // Load-more is offered while there are no more full items than short
                        // items.
                        isLastItem = fullItems.size <= childrenItems.size

                        article.dynamicContentModel = (article.dynamicContentModel ?: Article.DynamicContentModel())
                            .copy(shortContentModels = childrenItems, fullContentModels = fullItems.toList())
                    }
                    else -> {
                        // Other mixed presentations keep only the short list, so any held full
                        // items and the selection are dropped.
                        article.dynamicContentModel = Article.DynamicContentModel(shortContentModels = childrenItems)
                    }
                }
            } else {
                content += ArticleContents(
                    assetType = "article_vertical_gallery_dynamic_header",
                    assetId = article.id
                )
            }
        } else {
            content += ArticleContents(assetType = "article_header")
        }

        // Plain articles with at least two children show them together as one row.
        if (article.children.size > 1 && !article.isImageCollection && !article.isMixedMode) {
            content += ArticleContents(
                assetType = "article_children",
                hideDetails = article.hideDetails,
                hideHeadlines = article.hideHeadlines,
                children = article.children.map { it.id }
            )
        }

        article.contentAsList.forEach { childContent ->

            ArticleContents().also {
                // The row type is the first non-empty value among propertiesType, assetType and
                // type.
                it.assetType =
                    childContent.propertiesType.ifEmpty { childContent.assetType.ifEmpty { childContent.type } }

                if (it.assetType == "para") {
                    // A paragraph is marked "last" only when indexOf finds it at the final
                    // position. An element equal to an earlier one gets that earlier position.
                    it.byline = if (article.contentAsList.indexOf(childContent) < (article.contentAsList.size - 1)) {
                        ""
                    } else {
                        "last"
                    }
                } else {
                    it.byline = article.byline
                }

                // Each row of a child shows the child article's own title.
                it.title = if (isChild) article.title else childContent.title
                // Empty html falls back to the plain content with "<li>" appended.
                it.content = childContent.html.ifEmpty { "${childContent.content}<li>" }
                it.assetId = childContent.assetId
                it.resourceUrl = childContent.resourceUrl
                it.children = childContent.children
                it.hideDetails = childContent.hideDetails
                it.hideHeadlines = childContent.hideHeadlines

                // List elements replace the content with one line per item, each followed by <br>.
                // Ordered lists number the lines "1.", "2." and so on; other lists use a bullet.
                if (childContent.type == "list") {
                    val builder = StringBuilder()

                    childContent.items.forEachIndexed { index, item ->
                        builder.append(if (childContent.format == "ordered") "${index + 1}." else "•")
                        builder.append(" $item")
                        builder.append("<br>")
                    }

                    it.content = builder.toString()
                }

                // A summary collection becomes collection_summary_thumb when it has a first asset
                // URL, and collection_summary otherwise.
                if ((it.assetType == "collection") && (childContent.presentation == "summary" || childContent.presentation == "short_summary")) {
                    it.resourceUrl = childContent.firstAssetUrl
                    it.assetType = if (it.resourceUrl.isNullOrEmpty()) "collection_summary" else "collection_summary_thumb"
                }

                // When isHtml holds, the row becomes html_table if the whole content is wrapped in
                // <table>...</table>, and text otherwise. When isHtml does not hold, the row
                // becomes html_id.
                if (it.assetType == "html") {

                    it.assetType = if (it.content.isHtml()) {
                        if (it.content.startsWith("<table>") && it.content.endsWith("</table>")) "html_table" else "text"
                    } else "html_id"
                }

                // For YouTube videos, resourceUrl carries the remote video id instead of a URL.
                if ((childContent.assetType == "video") && (childContent.subtype == "youtube")) {
                    it.assetType = "youtube"
                    it.resourceUrl = childContent.remoteVideoId
                }

                if (listOf("related", "relcontent").contains(it.assetType) && childContent.relatedType == "quote") {
                    it.assetType = "quote"
                }

                content.add(it)
            }
        }

        when {
            // Image collections get one trailing image_collection row and never a load-more row.
            article.isImageCollection -> {
                content += ArticleContents(assetType = "image_collection")
                isLastItem = false
            }
            article.isMixedMode -> {
                when (article.presentation) {
                    "paging_gallery" -> {
                        // Shows only the selected full item, built as a child through a recursive
                        // call.
                        val fullPagingGalleryItem =
                            article.dynamicContentModel?.fullContentModels?.get(
                                article.dynamicContentModel?.selectedFullItem ?: 0
                            )

                        if (fullPagingGalleryItem != null) {
                            content += ArticleContents(
                                assetType = "paging_gallery",
                                title = fullPagingGalleryItem.title,
                                byline = fullPagingGalleryItem.byline,
                                assetId = fullPagingGalleryItem.id,
                                resourceUrl = fullPagingGalleryItem.resourceUrl,
                                childContents = buildContent(fullPagingGalleryItem, true)
                            )
                        }
                    }
                    "vertical_gallery" -> {
                        // Each held full item becomes a vertical_gallery row. Nothing is added
                        // when this call is itself building a child.
                        article.dynamicContentModel?.fullContentModels?.forEach { childItem ->
                            if (!isChild) {
                                content += ArticleContents(
                                    assetType = "vertical_gallery",
                                    title = childItem.title,
                                    byline = childItem.byline,
                                    assetId = childItem.id,
                                    resourceUrl = childItem.resourceUrl,
                                    childContents = buildContent(childItem, true, isVerticalGallery = true)
                                )
                            }
                        }
                    }
                    "series", "timeline" -> {
                        // Timelines skip the update-time row.
                        val isTimeline = article.presentation == "timeline"

                        if (!isTimeline) {
                            content += ArticleContents(
                                assetType = "series_update_time",
                                assetId = article.id
                            )
                        }

                        // Each short item maps by its type to an article, image or short row,
                        // prefixed with series_ or timeline_. Short rows carry the item type in
                        // resourceUrl instead of a URL. Unknown types become series_article, even
                        // in a timeline.
                        article.dynamicContentModel?.shortContentModels?.forEach { childItem ->
                            content += when (childItem.type) {
                                "article" -> {
                                    ArticleContents(
                                        assetType = if (isTimeline) "timeline_article" else "series_article",
                                        title = childItem.title,
                                        byline = childItem.updateTime,
                                        assetId = childItem.id,
                                        resourceUrl = childItem.previewUrl
                                    )
                                }
                                "image", "video", "html" -> {
                                    ArticleContents(
                                        assetType = if (isTimeline) "timeline_image" else "series_image",
                                        title = childItem.title,
                                        byline = childItem.updateTime,
                                        assetId = childItem.id,
                                        resourceUrl = childItem.previewUrl
                                    )
                                }
                                "audio", "link", "collection" -> {
                                    ArticleContents(
                                        assetType = if (isTimeline) "timeline_short" else "series_short",
                                        title = childItem.title,
                                        byline = childItem.updateTime,
                                        assetId = childItem.id,
                                        resourceUrl = childItem.type
                                    )
                                }
                                else -> {
                                    ArticleContents(
                                        assetType = "series_article",
                                        title = childItem.title,
                                        byline = childItem.updateTime,
                                        assetId = childItem.id,
                                        resourceUrl = childItem.previewUrl
                                    )
                                }
                            }
                        }
                    }
                    "none", "" -> {
                        article.dynamicContentModel?.shortContentModels?.forEach { childItem ->
                            content += ArticleContents(
                                assetType = "none",
                                title = childItem.title,
                                byline = childItem.updateTime,
                                assetId = childItem.id,
                                resourceUrl = childItem.previewUrl
                            )
                        }
                    }
                    else -> {
                        // Any other presentation gets one placeholder row.
                        content += ArticleContents(assetType = "none")
                    }
                }
            }
            else -> {
                // Ads are inserted first, so the prompt and authors positions below are computed
                // over the list that already contains the ads.
                addBannerAds(content, article)

                if (NotificationConfig.getNotificationPromptsForArticle(article, true).isNotEmpty()) {
                    // Place the prompt at the first text paragraph in the second half of the article
                    val featureIndex = getNotificationPromptPosition(content)
                    ArticleContents(assetType = "notification_prompt").also { content.add(featureIndex, it) }
                }

                if (article.authors.isNotEmpty()) {
                    val authorsIndex = getAuthorsPosition(content)
                    // A disabled box gives -1 and is skipped. Position 0 is never used, so the
                    // header stays first.
                    if (authorsIndex > 0) {
                        ArticleContents(assetType = "authors").also { content.add(authorsIndex, it) }
                    }
                }
            }
        }

        // Placed after the presentation rows and before the banner, footer and related rows.
        if (isLastItem) {
            ArticleContents(assetType = "series_load_more", assetId = article.id).also { content.add(it) }
        }

        // Added to every build, children included.
        ArticleContents(assetType = "cio_banner", assetId = "app_article").also { content.add(it) }

        // Footer rows appear only for plain, top-level articles without the ad-free experience.
        if (!UserProfile.isAdsFreeExperience && !isChild && !article.isMixedMode) {
            CustomizationConfig.getArticleFooterContent().forEach { footerContent ->
                ArticleContents(assetType = "footer", content = footerContent).also { content.add(it) }
            }
        }

        if (!article.isImageCollection && CustomizationConfig.showArticleRelatedContent() && !article.isMixedMode && !isChild) {
            ArticleContents(assetType = "related_content").also { content.add(it) }
        }

        return content.toList()
    }

    /**
     * Scans from just past the midpoint for the first text or para row; for example, 10 rows scans
     * indices 6 to 9. When none is found, or there are fewer than two rows, it returns the size,
     * so the prompt is appended at the end.
     */
    private fun getNotificationPromptPosition(contents: List<ArticleContents>): Int {
        for (index in (contents.size / 2) + 1 until contents.size) {
            if (contents[index].assetType == "text" || contents[index].assetType == "para") {
                return index
            }
        }

        return contents.size
    }

    @Suppress("TooGenericExceptionCaught")
    private fun getAuthorsPosition(contents: List<ArticleContents>): Int {
        try {
            when (CustomizationConfig.getAuthorBoxPosition()) {
                "top" -> return 1
                "bottom" -> return contents.size
                "disabled" -> return -1
            }

            for (index in (((contents.size * 3) / 4) + 1 until contents.size)) {
                if (contents[index].assetType != "Ads" && contents[index - 1].assetType != "Ads") {
                    return index
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return contents.size
    }

    /**
     * Inserts Ads rows into the list in place. Paragraph mode uses a fixed row interval, and the
     * other mode uses accumulated length.
     */
    private fun addBannerAds(content: MutableList<ArticleContents>, article: Article) {
        if (UserProfile.isAdsFreeExperience) {
            return
        }

        if (content.isEmpty()) {
            return
        }

        if (MonetizationConfig.isArticleParagraphAds(article)) { // PARAGRAPH ADS
            val adInterval = MonetizationConfig.getArticleAdInterval(article)

            // Counting starts at the first para or text row and then includes every row, text or
            // not. An ad goes right after each adInterval-th counted row, and index + adsPlaced
            // maps the original index into the list grown by earlier ads. Example: with interval 3
            // and text from row 0, ads follow original rows 2, 5 and 8.
            if (adInterval > 0) {
                var adsPlaced = 0
                var articleStarted = false
                var paragraphCount = 0
                for (index in content.indices) {
                    if (listOf("para", "text").contains(content[index + adsPlaced].assetType)) {
                        articleStarted = true
                    }
                    if (articleStarted) {
                        ++paragraphCount
                        if (paragraphCount % adInterval == 0) { // Place an ad after every 'interval' items once the text has started
                            content.add(
                                index + adsPlaced + 1,
                                ArticleContents(assetType = "Ads")
                            )
                            ++adsPlaced
                        }
                    }
                }
            }
        } else {
            // Once text starts, each text row adds its content length and every other row adds
            // 250. The first ad follows the row that brings the total to 580. Each further ad
            // follows once the total passes maxLength times the ad count plus 580: on a phone that
            // is 1356, then 2132; on a tablet 1744, then 2908.
            var counter = 0
            var contentSize = 0
            var articleStarted = false
            for (index in content.indices) {
                // The range was fixed before any insert, so index + counter maps each original
                // index to its current position.
                val current = content[index + counter]
                if (listOf("para", "text").contains(current.assetType)) {
                    articleStarted = true
                }
                if (articleStarted) {
                    contentSize += if (listOf("para", "text").contains(current.assetType)) {
                        current.content.length
                    } else {
                        250
                    }
                    if (counter == 0 && contentSize >= 580) {
                        content.add(index + 1, ArticleContents(assetType = "Ads"))
                        ++counter
                    }
                    val maxLength = (
                        if (contextUtil.isTablet()) {
                            1164
                        } else {
                            776
                        }
                        )
                    // Right after the first insert counter is 1, so one long row can also trigger
                    // the second ad straight away. index + counter + 1 then places it after the
                    // first ad.
                    if (counter > 0 && contentSize > (maxLength * counter + 580)) {
                        content.add(index + counter + 1, ArticleContents(assetType = "Ads"))
                        ++counter
                    }
                }
            }
        }
    }
}
