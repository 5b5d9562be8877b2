package com.callavia.android.articledetail.model

import com.callavia.android.search.model.SearchItem
import com.google.gson.JsonObject

/**
 * One asset as the news server sends it (GET content/asset). accessRule is absent for free assets.
 */
class Article(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val byline: String = "",
    val summary: String = "",
    val url: String = "",
    val startTime: String = "",
    val updateTime: String = "",
    val previewImage: String = "",
    val resourceUrl: String = "",
    val presentation: String = "",
    val isMixedMode: Boolean = false,
    val isImageCollection: Boolean = false,
    val hideDetails: Boolean = false,
    val hideHeadlines: Boolean = false,
    val sectionTags: List<String> = listOf(),
    val authors: List<String> = listOf(),
    val contentAsString: String = "",
    val children: List<Child> = listOf(),
    val contentAsList: List<Content> = listOf(),
    val accessRule: JsonObject? = null,
    var dynamicContentModel: DynamicContentModel? = null
) {
    class Child(val id: String = "", val assetType: String = "")

    /**
     * One item of the article body, turned into a row by ArticleDetailViewModel.buildContent.
     */
    class Content(
        val assetType: String = "",
        val type: String = "",
        val propertiesType: String = "",
        val title: String = "",
        val html: String = "",
        val content: String = "",
        val assetId: String = "",
        val resourceUrl: String? = null,
        val children: List<String> = listOf(),
        val hideDetails: Boolean = false,
        val hideHeadlines: Boolean = false,
        val items: List<String> = listOf(),
        val format: String? = null,
        val presentation: String? = null,
        val firstAssetUrl: String? = null,
        val subtype: String? = null,
        val remoteVideoId: String? = null,
        val relatedType: String? = null
    )

    /**
     * The short list of a mixed-mode article's members, the members loaded in full and the one selected.
     */
    data class DynamicContentModel(
        val selectedFullItem: Int = 0,
        val shortContentModels: List<SearchItem>? = null,
        val fullContentModels: List<Article>? = null
    )
}
