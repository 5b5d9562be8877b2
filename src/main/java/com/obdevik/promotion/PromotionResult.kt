package com.obdevik.promotion

/**
 * How a prompt ended; the deeplink is set only for the accept buttons.
 */
data class PromotionResult(
    val code: PromotionResultCode,
    val deeplink: Map<String, String>?,
    val metadata: Map<String, String>?,
)
