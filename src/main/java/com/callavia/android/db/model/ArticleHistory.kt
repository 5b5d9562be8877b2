/*
 * One viewed article per id, where the non-null viewedDate orders the history list with the newest
 * first.
 */
package com.callavia.android.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ArticleHistory(
    @PrimaryKey val id: String,
    val source: String?,
    val title: String?,
    val assetType: String?,
    val url: String?,
    val thumbnail: String?,
    val viewedDate: Long,
    val publishedDate: String?,
    val flags: String?
)
