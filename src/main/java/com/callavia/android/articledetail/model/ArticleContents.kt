package com.callavia.android.articledetail.model

/**
 * One row of the article screen; assetType picks the view holder.
 */
class ArticleContents(
    var assetType: String = "",
    var assetId: String = "",
    var title: String? = null,
    var byline: String? = null,
    var content: String = "",
    var resourceUrl: String? = null,
    var children: List<String> = listOf(),
    var hideDetails: Boolean = false,
    var hideHeadlines: Boolean = false,
    var childContents: List<ArticleContents> = listOf()
)
