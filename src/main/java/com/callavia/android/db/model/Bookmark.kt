/*
 * One saved asset per id, with synced staying false until DbUtil.setBookmarkSynced stores a copy
 * marked true.
 */
package com.callavia.android.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Bookmark(
    @PrimaryKey val id: String,
    val title: String?,
    val date: String?,
    val previewUrl: String?,
    val contentType: String?,
    val mediaUrl: String?,
    val synced: Boolean
)
