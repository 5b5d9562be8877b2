package com.callavia.android.search

import com.android.volley.RequestQueue
import com.callavia.android.search.model.Search
import com.callavia.android.sections.newsCall
import com.google.gson.Gson
import javax.inject.Inject

/**
 * The news server's search: [params] are its query parameters (q, type, sort, start_date, exclude, offset, limit).
 */
class SearchRepository @Inject constructor(private val requestQueue: RequestQueue) {
    suspend fun search(params: Map<String, String>): Search =
        Gson().fromJson(requestQueue.newsCall("search/", params), Search::class.java)
}
