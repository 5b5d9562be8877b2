package com.callavia.android.appsetup.model

/** A badge shown on cards carrying the given asset flag. */
data class CardBadge(val flag: String, val label: String, val color: String)
