/*
 * Room database declaring the Bookmark and ArticleHistory tables at schema version 1; its two
 * abstract accessors hand out their DAOs, and schema export is off.
 */
package com.callavia.android.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.callavia.android.db.dao.ArticleHistoryDao
import com.callavia.android.db.dao.BookmarkDao
import com.callavia.android.db.model.ArticleHistory
import com.callavia.android.db.model.Bookmark

/** Implemented by the checked-in AppDatabase_Impl (Room's processor does not run). */
@Database(entities = [Bookmark::class, ArticleHistory::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun articleHistoryDao(): ArticleHistoryDao
}
