package com.callavia.android.db

import android.content.Context
import androidx.core.os.bundleOf
import androidx.room.Room
import com.callavia.android.AppController
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark
import com.callavia.android.utilities.AnalyticsCollector

/**
 * Bookmarks and reading history in the app's Room database. Calls block; the history screen
 * makes them on the main thread.
 */
object DbUtil {
    private var opened: Pair<Context, AppDatabase>? = null

    // One database per Application instance (a test run makes a new one for each test).
    private val db: AppDatabase
        @Synchronized get() {
            val context = AppController.appContext
            opened?.let { if (it.first === context) return it.second }
            return Room.databaseBuilder(context, AppDatabase::class.java, "callavia.db")
                .allowMainThreadQueries()
                .build()
                .also { opened = context to it }
        }

    fun getUnsyncedBookmarks(): List<Bookmark> = db.bookmarkDao().getUnsynced()

    fun isBookmarked(id: String): Boolean = db.bookmarkDao().isBookmarked(id)

    /** userAction: the reader saved it (sends the analytics event), not a server sync. */
    fun saveBookmark(bookmark: Bookmark, userAction: Boolean) {
        db.bookmarkDao().insert(bookmark)
        if (userAction) sendBookmarkEvent("bookmark_add", bookmark)
    }

    fun updateBookmark(bookmark: Bookmark) = db.bookmarkDao().update(bookmark)

    fun getBookmarks(): List<Bookmark> = db.bookmarkDao().getAll()

    fun setBookmarkSynced(bookmark: Bookmark) = db.bookmarkDao().update(bookmark.copy(synced = true))

    fun deleteBookmark(bookmark: Bookmark, userAction: Boolean) {
        db.bookmarkDao().delete(bookmark.id)
        if (userAction) sendBookmarkEvent("bookmark_remove", bookmark)
    }

    private fun sendBookmarkEvent(name: String, bookmark: Bookmark) =
        AnalyticsCollector.sendFirebaseEvent(name, bundleOf("asset_id" to bookmark.id, "asset_type" to bookmark.contentType))

    /** Records an opened article; opening it again moves it to the top. */
    fun saveArticleHistory(history: ArticleHistory) {
        val dao = db.articleHistoryDao()
        if (dao.isSaved(history.id)) dao.update(history) else dao.insert(history)
    }

    fun clearArticleHistory() = db.articleHistoryDao().deleteAll()

    fun getArticleHistory(): List<ArticleHistory> = db.articleHistoryDao().getAll()
}
