/*
 * Each call builds a GET URL from the stored admin base URL, a fixed webservice path and query
 * parameters. It queues the request on the injected Volley RequestQueue and suspends until the
 * response text arrives, which Gson then maps onto the model. Nothing is cached or retried here.
 */
package com.callavia.android.articledetail

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.articledetail.model.Article
import com.callavia.android.search.model.Search
import com.callavia.android.utilities.network.VolleyGetRequest
import com.google.gson.Gson
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Assets and related content from the news server.
 */
class ArticleDetailRepository @Inject constructor(private val requestQueue: RequestQueue) {
    private val gson = Gson()

    suspend fun getArticle(id: String): Article =
        gson.fromJson(get("/content/asset/", "id" to id), Article::class.java)

    /**
     * With id: the members of that collection; with tags (comma separated): assets sharing one of them.
     */
    suspend fun getRelatedContent(tags: String, id: String = "", count: Int = 10): Search =
        gson.fromJson(get("/search/related/", "tags" to tags, "id" to id, "limit" to count.toString()), Search::class.java)

    /**
     * The base URL is joined to the path by plain concatenation, so it must end with "/". The
     * listener resumes with the body text, and VolleyGetRequest also receives the continuation.
     */
    private suspend fun get(path: String, vararg params: Pair<String, String>): String = suspendCoroutine { continuation ->
        val uri = Uri.parse(AdminConfig.baseUrl + "tncms/webservice/v1" + path).buildUpon()
        // appendQueryParameter encodes each value, so commas in tags are escaped. An empty id is
        // still sent as "id=".
        params.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
        val listener = Response.Listener<String> { continuation.resume(it) }
        VolleyGetRequest(uri.build(), continuation, listener).also(requestQueue::add)
    }
}
