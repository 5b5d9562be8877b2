package com.callavia.android.utilities

import android.content.Context
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.user.UserProfile
import com.obdevik.promotion.PromotionManager
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object PromptUtil {
    /** The app id and user the promotion SDK was started for. */
    private var startedFor: Pair<String, String>? = null

    /**
     * Shows the ObdeVik prompt for this trigger when the profile enables ObdeVik, and records how it
     * ended. The SDK is (re)started when the profile's app id or the signed-in user changes.
     */
    fun triggerObdeVikPrompt(context: Context, trigger: String) {
        val settings = CustomizationConfig.customization
        if (settings?.enableObdeVik != true) return
        val target = settings.obdeVikAppId to UserProfile.userId
        if (target != startedFor) {
            PromotionManager.initialize(context, target.first, target.second)
            startedFor = target
        }
        PromotionManager.showPrompt(context, trigger) { result ->
            AnalyticsCollector.sendSegmentEvent("Prompt Completed", buildJsonObject {
                put("trigger", JsonPrimitive(trigger))
                put("result", JsonPrimitive(result.code.name))
            })
        }
    }
}
