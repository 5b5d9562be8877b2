package com.obdevik.promotion

/**
 * An in-app product offered by a prompt, named by its store SKU.
 */
data class IapProduct(val sku: String)
