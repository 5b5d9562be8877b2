package com.callavia.android.utilities

import android.os.Bundle
import com.callavia.android.AppController
import com.callavia.android.R
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.Configuration
import com.segment.analytics.kotlin.core.Telemetry
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Segment (analytics-kotlin core) is the one analytics pipeline: its destination keeps events in its
 * file storage until an upload succeeds, so nothing is lost offline.
 */
object AnalyticsCollector {
    internal val analytics by lazy {
        val context = AppController.appContext
        val host = context.getString(R.string.segment_host)
        // Segment also reports its own errors and metrics to a host of its own.
        Telemetry.host = host
        Analytics(Configuration(context.getString(R.string.segment_write_key), context, apiHost = host, cdnHost = host))
    }

    /**
     * Firebase Analytics is not in this build (Firebase here is messaging and crashlytics only, and a
     * Crashlytics log is no event stream), so Firebase-style events go to Segment under their own
     * names, with the bundle's values as properties.
     */
    fun sendFirebaseEvent(name: String, bundle: Bundle) {
        @Suppress("DEPRECATION")
        sendSegmentEvent(name, JsonObject(bundle.keySet().associateWith { bundle.get(it)?.toJsonElement() ?: JsonNull }))
    }

    fun sendSegmentEvent(name: String, properties: JsonObject) {
        analytics.track(name, properties)
    }

    /** Firebase's screen_view event. */
    fun sendScreenEvent(name: String) {
        sendFirebaseEvent("screen_view", Bundle().apply { putString("screen_name", name) })
    }

    fun sendSegmentScreenEvent(name: String) {
        analytics.screen(name)
    }
}
