package com.callavia.android.db

import android.content.Context
import com.callavia.android.AppController
import com.callavia.android.appsetup.config.CustomizationConfig

/**
 * The app's stored settings, in one SharedPreferences file.
 */
object Prefs {
    private val prefs
        get() = AppController.appContext.getSharedPreferences("callavia_prefs", Context.MODE_PRIVATE)

    private fun string(key: String): String = prefs.getString(key, "") ?: ""

    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    var adminProfile: String
        get() = string("admin_profile")
        set(value) = putString("admin_profile", value)

    var adminBaseUrl: String
        get() = string("admin_base_url")
        set(value) = putString("admin_base_url", value)

    var adminServiceKey: String
        get() = string("admin_service_key")
        set(value) = putString("admin_service_key", value)

    var adminSecret: String
        get() = string("admin_secret")
        set(value) = putString("admin_secret", value)

    /** Favourite section ids in the order the user chose. */
    var favoriteSectionIds: List<String>
        get() = string("favorite_sections").split(",").filter { it.isNotEmpty() }
        set(value) = putString("favorite_sections", value.joinToString(","))

    // The permission prompt is only shown while permission is missing, so having shown it once
    // means the user declined it.
    fun isNotificationPermissionDenied(): Boolean = prefs.getBoolean("notification_permission_shown", false)

    fun setNotificationPermissionShown() = prefs.edit().putBoolean("notification_permission_shown", true).apply()

    fun getFirebaseToken(): String = string("firebase_token")

    fun setFirebaseToken(token: String) = putString("firebase_token", token)

    // Only a token the news server accepted is stored.
    fun isFirebaseTokenRegistered(): Boolean = getFirebaseToken().isNotEmpty()

    fun getSelectedAppManVersion(): Int = prefs.getInt("app_man_version", 0)

    fun setSelectedAppManVersion(version: Int) = prefs.edit().putInt("app_man_version", version).apply()

    fun getProfileConfig(): String = string("profile_config")

    fun setProfileConfig(json: String) = putString("profile_config", json)

    fun getMainConfig(): String = string("main_config")

    fun setMainConfig(json: String) = putString("main_config", json)

    fun saveUnsubscribeTopicTime(topicId: String, time: Long) = prefs.edit().putLong("unsubscribe_$topicId", time).apply()

    fun getUnsubscribeTopicTime(topicId: String): Long = prefs.getLong("unsubscribe_$topicId", 0)

    // Until the user chooses, the profile's setting decides.
    fun shouldShowFavoritesSlider(): Boolean =
        prefs.getBoolean("show_favorites_slider", CustomizationConfig.customization?.showSectionSlider ?: false)

    fun setShowFavoritesSlider(show: Boolean) = prefs.edit().putBoolean("show_favorites_slider", show).apply()
}
