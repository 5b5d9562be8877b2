package com.obdevik.promotion

/**
 * The holdout answer for one path: true keeps the prompt from this user.
 */
data class Holdout(val holdout: Boolean)
