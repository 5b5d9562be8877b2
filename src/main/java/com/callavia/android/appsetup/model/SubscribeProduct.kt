package com.callavia.android.appsetup.model

/** A subscription the profile offers; sku is the billing product id. */
data class SubscribeProduct(val sku: String, val title: String)
