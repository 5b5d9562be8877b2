package com.callavia.android.sections

import com.android.volley.RequestQueue
import com.callavia.android.db.model.Bookmark
import com.google.gson.Gson
import javax.inject.Inject

/**
 * The signed-in user's bookmarks on the news server, filed in one list per content type.
 */
class BookmarkRepository @Inject constructor(private val requestQueue: RequestQueue) {
    private val gson = Gson()

    suspend fun saveBookmark(bookmark: Bookmark, token: String?) {
        requestQueue.newsCall("user/bookmarks/", body = bookmark, token = token)
    }

    /** The ids of the user's non-empty lists. */
    suspend fun getBookmarkLists(token: String?): List<String> =
        gson.fromJson(requestQueue.newsCall("user/bookmarks/lists/", token = token), Array<String>::class.java).toList()

    suspend fun getBookmarkAssets(listId: String, token: String?): List<Bookmark> =
        gson.fromJson(requestQueue.newsCall("user/bookmarks/", mapOf("list" to listId), token = token), Array<Bookmark>::class.java)
            .toList()
}
