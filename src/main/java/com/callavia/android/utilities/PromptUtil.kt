package com.callavia.android.utilities

import android.content.Context
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.user.UserProfile
import com.obdevik.promotion.PromotionManager
import com.segment.analytics.kotlin.core.utilities.toJsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object PromptUtil {
    /** The app start (its Application), app id and user the promotion SDK was started for. */
    private var startedFor: Triple<Context, String, String>? = null

    /**
     * Shows the ObdeVik prompt for this trigger when the profile enables ObdeVik, and records how it
     * ended, with the deeplink an accept button returns. The SDK is (re)started once per app start and
     * when the profile's app id or the signed-in user changes.
     */
    fun triggerObdeVikPrompt(context: Context, trigger: String) {
        val settings = CustomizationConfig.customization
        if (settings?.enableObdeVik != true) return
        val target = Triple(context.applicationContext, settings.obdeVikAppId, UserProfile.userId)
        if (target != startedFor) {
            PromotionManager.initialize(context, target.second, target.third)
            startedFor = target
        }
        PromotionManager.showPrompt(context, trigger) { result ->
            AnalyticsCollector.sendSegmentEvent("Prompt Completed", buildJsonObject {
                put("trigger", JsonPrimitive(trigger))
                put("result", JsonPrimitive(result.code.name))
                put("deeplink", result.deeplink?.toJsonElement() ?: JsonNull)
            })
        }
    }
}
