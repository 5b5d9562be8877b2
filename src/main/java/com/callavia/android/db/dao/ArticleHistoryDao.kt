/*
 * Room queries on the ArticleHistory table, with getAll returning the newest view first. SQLite
 * matches the lowercase table name case-insensitively.
 */
package com.callavia.android.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.callavia.android.db.model.ArticleHistory

@Dao
interface ArticleHistoryDao {
    /**
     * The default conflict strategy aborts on an existing id, so DbUtil checks isSaved and updates
     * instead.
     */
    @Insert
    fun insert(articleHistory: ArticleHistory)

    @Update
    fun update(articleHistory: ArticleHistory)

    @Query("SELECT * FROM articlehistory ORDER BY viewedDate DESC")
    fun getAll(): List<ArticleHistory>

    @Query("SELECT EXISTS(SELECT * FROM articlehistory WHERE id = :id)")
    fun isSaved(id: String): Boolean

    @Query("DELETE FROM articlehistory WHERE id = :id")
    fun delete(id: String)

    @Query("DELETE FROM articlehistory")
    fun deleteAll()
}
