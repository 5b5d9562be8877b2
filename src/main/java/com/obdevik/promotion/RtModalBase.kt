/*
 * A Dialog base that keeps the path item and completion callback given to showDialog, then reports
 * impression, goal and dismiss events for that item through PromotionManager.promotionApi on IO
 * coroutines. Reports send nothing unless showDialog set a path with an id.
 */
package com.obdevik.promotion

import android.app.Dialog
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class RtModalBase(context: Context) : Dialog(context) {

    /**
     * Reading this before showDialog has run throws, since it is lateinit.
     */
    lateinit var onComplete: (PromotionResult) -> Unit
    var path: PathItem? = null

    open fun showDialog(action: PathItem?, onComplete: (PromotionResult) -> Unit) {
        this.onComplete = onComplete
        this.path = action
    }

    var deeplink: Map<String, String> = emptyMap()

    fun reportDismiss(reason: String) {
        // Inside the coroutine, this@run is the non-null path id, while action_group_id is read
        // from path again when the call runs.
        path?.id?.run {
            GlobalScope.launch(Dispatchers.IO) {
                PromotionManager.promotionApi.dismiss(this@run, path?.action_group_id, reason)
            }
        }
    }

    fun goal(acceptType: String? = null) {
        path?.id?.run {
            GlobalScope.launch(Dispatchers.IO) {
                PromotionManager.promotionApi.goal(this@run, path?.action_group_id, acceptType = acceptType)
            }
        }
    }

    fun impression() {
        path?.id?.run {
            GlobalScope.launch(Dispatchers.IO) {
                PromotionManager.promotionApi.impression(this@run, path?.action_group_id)
            }
        }
    }

    /**
     * Null becomes "VISIT"; any other value is returned unchanged.
     */
    fun orDefaultTimeout(s: String?): String = (s ?: "VISIT")

}
