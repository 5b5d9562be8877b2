package com.callavia.android.search.model

/**
 * One asset of a search result or of an article's related/child content; resourceUrl is an audio asset's media.
 */
data class SearchItem(
    val id: String,
    val title: String? = null,
    val type: String? = null,
    val startTime: String? = null,
    val url: String? = null,
    val summary: String? = null,
    val updateTime: String? = null,
    val previewUrl: String? = null,
    val resourceUrl: String? = null
)
