package com.callavia.android.feed.model

import java.util.Date

/**
 * An audio asset handed to AudioPlayer.
 */
class Card(
    val uuid: String = "",
    val resourceUrl: String? = null,
    val title: String = "",
    val summary: String = "",
    val provider: String = "",
    val source: String = "",
    val keywordsList: List<String>? = null,
    val date: Date? = null
)
