package com.obdevik.promotion

import android.content.Context
import android.graphics.Typeface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renaming this file or its keys loses access to previously stored values.
 */
const val SHARED_PREFERENCE = "obdevik_prefs"
const val PROMPT_ID_KEY = "PROMPT_ID_KEY"
const val SKU_ID_KEY = "SKU_ID_KEY"
const val SCREEN_NAME_KEY = "SCREEN_NAME_KEY"
const val BASE_URL_KEY = "BASE_URL_KEY"

/**
 * Entry point of the SDK: initialize pings once for the prompt paths; showPrompt shows the path
 * for a trigger and hands its PromotionResult to the callback.
 */
object PromotionManager {
    lateinit var promotionApi: PromotionApi
    var typeface: Typeface? = null
    private var paths: List<PathItem> = emptyList()
    private var ping: Job? = null

    fun initialize(context: Context, appId: String, userId: String) {
        LocalStorage.startVisit(context)
        promotionApi = PromotionApi(context.applicationContext, appId, userId, DeviceType.android.name)
        // Paths belong to this app id and user: none are kept from an earlier start.
        paths = emptyList()
        ping = GlobalScope.launch(Dispatchers.IO) {
            // A null answer (failure, or 304 for an unchanged ETag) keeps the paths already held.
            promotionApi.ping(emptyMap())?.paths?.let { paths = it }
        }
    }

    /**
     * The callback may run off the main thread: the dialogs report from their timer threads.
     */
    fun showPrompt(context: Context, trigger: String, onComplete: (PromotionResult) -> Unit) {
        val ping = ping ?: return onComplete(PromotionResult(PromotionResultCode.disabled, null, null))
        GlobalScope.launch(Dispatchers.Main) {
            ping.join()
            val path = paths.firstOrNull { it.trigger == trigger && it.id != null && !LocalStorage.hasOverlayKey(it.id) }
                ?: return@launch onComplete(PromotionResult(PromotionResultCode.notApplicable, null, null))
            val holdout = withContext(Dispatchers.IO) { promotionApi.holdout(path.id!!, path.action_group_id) }
            if (holdout?.holdout == true) {
                return@launch onComplete(PromotionResult(PromotionResultCode.holdout, null, path.actions?.rf_metadata))
            }
            when (path.type) {
                "modal" -> RtModal(context)
                "video_modal" -> RtVideoModal(context)
                "bottom_banner" -> RtBottomBanner(context)
                else -> return@launch onComplete(PromotionResult(PromotionResultCode.notSupported, null, path.actions?.rf_metadata))
            }.showDialog(path, onComplete)
        }
    }
}
