package com.obdevik.promotion

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Overlay keys: after a prompt ends, its path is not shown again for the interval of that outcome.
 * "DAY", "WEEK", "MONTH" and "FOREVER" store an expiry time; "VISIT" (and any other value) holds
 * only until the next initialize.
 */
object LocalStorage {
    private const val DAY = 24 * 60 * 60 * 1000L
    private val intervals = mapOf("DAY" to DAY, "WEEK" to 7 * DAY, "MONTH" to 30 * DAY, "FOREVER" to Long.MAX_VALUE / 2)
    private lateinit var prefs: SharedPreferences
    private var visit = ""

    fun startVisit(context: Context) {
        prefs = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE)
        visit = UUID.randomUUID().toString()
    }

    fun createNewOverlayKey(id: String, interval: String) {
        val value = intervals[interval]?.let { (System.currentTimeMillis() + it).toString() } ?: visit
        prefs.edit().putString("overlay_$id", value).apply()
    }

    fun hasOverlayKey(id: String): Boolean {
        val value = prefs.getString("overlay_$id", null) ?: return false
        return value == visit || (value.toLongOrNull() ?: 0) > System.currentTimeMillis()
    }
}
