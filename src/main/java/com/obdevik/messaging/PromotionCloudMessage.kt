/*
 * Exposes an initialize entry point taking a context and PromotionApi; its body is empty.
 */
package com.obdevik.messaging

import android.content.Context
import com.obdevik.promotion.PromotionApi

class PromotionCloudMessage {
  companion object {
    fun initialize(context: Context, promotionApi: PromotionApi) {
    }
  }
}
