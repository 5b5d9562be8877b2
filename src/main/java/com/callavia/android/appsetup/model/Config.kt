package com.callavia.android.appsetup.model

/** A section's config, as the news server's app/section endpoint sends it. */
data class Config(val id: String, val title: String, val feedUrl: String)
