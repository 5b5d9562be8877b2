/*
 * Carries a token with its channel type and endpoint id as one data value, each field nullable.
 */
package com.obdevik.promotion

data class TokenBody(
    val token: String?,
    val channel_type: String?,
    val endpoint_id: String?
)
