package com.callavia.android.appsetup.config

import com.callavia.android.db.Prefs
import com.google.gson.Gson

/**
 * The main config fetched from the profile's custom endpoint ("{}" with native blocks), as stored
 * in Prefs (parsed again whenever the stored text changes).
 */
object AppConfig {

    internal class MainConfig(
        val liveScheduleUrl: String?,
        val splashAd: String?,
        val splashAdDelay: Int,
        val paragraphAdInterval: Int,
        val paragraphAdTypes: List<String>?
    )

    @Volatile
    private var cached: Pair<String, MainConfig>? = null

    internal val config: MainConfig
        get() {
            val json = Prefs.getMainConfig()
            cached?.let { if (it.first == json) return it.second }
            return Gson().fromJson(json.ifEmpty { "{}" }, MainConfig::class.java).also { cached = json to it }
        }

    fun resetConfig() {
        cached = null
    }
}
