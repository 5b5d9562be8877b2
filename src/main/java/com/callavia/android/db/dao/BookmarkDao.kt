/*
 * Room queries on the Bookmark table. getAll has no ORDER BY, and getUnsynced picks the rows whose
 * synced flag is stored as 0.
 */
package com.callavia.android.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.callavia.android.db.model.Bookmark

@Dao
interface BookmarkDao {
    /**
     * Inserting an id that is already present fails under the default conflict strategy.
     */
    @Insert
    fun insert(bookmark: Bookmark)

    @Update
    fun update(bookmark: Bookmark)

    @Query("SELECT * FROM bookmark")
    fun getAll(): List<Bookmark>

    @Query("SELECT * FROM bookmark WHERE synced = 0")
    fun getUnsynced(): List<Bookmark>

    @Query("SELECT EXISTS(SELECT * FROM bookmark WHERE id = :id)")
    fun isBookmarked(id: String): Boolean

    @Query("DELETE FROM bookmark WHERE id = :id")
    fun delete(id: String)
}
