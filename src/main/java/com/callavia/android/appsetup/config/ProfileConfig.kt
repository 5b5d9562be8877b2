package com.callavia.android.appsetup.config

import com.callavia.android.AppController
import com.callavia.android.appsetup.model.Customization
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.appsetup.model.SectionGroup
import com.callavia.android.appsetup.model.SectionTopic
import com.callavia.android.appsetup.model.SubscribeProduct
import com.callavia.android.db.Prefs
import com.google.gson.Gson

/**
 * The profile config the news server sends for the admin profile id, as stored in Prefs (parsed
 * again whenever the stored text changes).
 */
object ProfileConfig {

    internal class Profile(
        val customization: Customization?,
        val upgradeRequiredPrompt: String?,
        val subscribeProducts: List<SubscribeProduct>?,
        val sectionGroups: List<SectionGroup>?,
        val notificationTopics: List<NotificationTopic>?
    )

    @Volatile
    private var cached: Pair<String, Profile>? = null

    internal val profile: Profile
        get() {
            val json = Prefs.getProfileConfig()
            cached?.let { if (it.first == json) return it.second }
            return Gson().fromJson(json.ifEmpty { "{}" }, Profile::class.java).also { cached = json to it }
        }

    /** A profile without customization settings fails setup here. */
    internal val customization: Customization
        get() = checkNotNull(profile.customization) { "The profile config has no customization" }

    fun clearData() {
        cached = null
        AppConfig.resetConfig()
    }

    /** True when the profile's minimum version is above the installed one (compared part by part). */
    fun isUpdateRequired(): Boolean {
        val context = AppController.appContext
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        val min = customization.appMinVersion.split(".").map { it.toIntOrNull() ?: 0 }
        val have = installed.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(min.size, have.size)) {
            val diff = min.getOrElse(i) { 0 } - have.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    fun getUpgradeRequiredPrompt(): String? = profile.upgradeRequiredPrompt

    fun useNativeBlocks(): Boolean = customization.useNativeEndpoint

    val subscribeProducts: List<SubscribeProduct>
        get() = profile.subscribeProducts.orEmpty()

    val sectionGroups: List<SectionGroup>
        get() = profile.sectionGroups.orEmpty()

    /** The user's favourite sections, kept in Prefs by id; ids no longer in the profile are skipped. */
    var favoriteSectionTopics: List<SectionTopic>
        get() {
            val topics = sectionGroups.flatMap { it.sections }.associateBy { it.id }
            return Prefs.favoriteSectionIds.mapNotNull { topics[it] }
        }
        set(value) {
            Prefs.favoriteSectionIds = value.map { it.id }
        }
}
