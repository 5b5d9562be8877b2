package com.obdevik.iap

import android.content.Context
import com.obdevik.promotion.IapProduct

/**
 * Every call reports no products or a failed purchase, always synchronously.
 */
object IapManager {
    fun getIapItems(sku: String, onComplete: (List<IapProduct>) -> Unit) {
        // IAP 구현은 상황에 따라 지원되지 않을 수도 있습니다.
        onComplete(listOf())
    }

    // IAP 구현은 상황에 따라 지원되지 않을 수도 있습니다.
    fun setupIap(context: Context) {}

    // IAP 구현은 상황에 따라 지원되지 않을 수도 있습니다.
    fun purchaseIap(sku: String, onComplete: (Boolean) -> Unit) {
        // Callers always see the purchase as failed.
        onComplete(false)
    }
}
