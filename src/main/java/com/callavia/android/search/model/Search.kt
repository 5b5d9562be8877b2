package com.callavia.android.search.model

/**
 * One page of results: [total] matches on the server, [items] returned, [limit] asked for.
 */
data class Search(val total: Int, val items: List<SearchItem>, val limit: Int = items.size)
