package com.obdevik.promotion.logic

import android.content.Context
import android.util.Size
import com.obdevik.promotion.model.ButtonsContainerSize
import com.obdevik.promotion.model.PopUpSize

/**
 * Sizes the modal from the path's pop-up size setting: "small", "large", or medium for anything
 * else, as a share of the screen. Buttons fill the width inside the container's padding.
 */
class PopUpSizeProvider(context: Context, popUpSize: String?) {
    val containerSize: PopUpSize

    init {
        val metrics = context.resources.displayMetrics
        val share = when (popUpSize) {
            "small" -> 0.5
            "large" -> 0.9
            else -> 0.75
        }
        val width = (metrics.widthPixels * share).toInt()
        val paddingH = width / 20
        val paddingV = (8 * metrics.density).toInt()
        containerSize = PopUpSize(
            Size(width, (metrics.heightPixels * share).toInt()),
            ButtonsContainerSize(paddingH, paddingV, Size(width - 2 * paddingH, (48 * metrics.density).toInt())),
        )
    }
}
