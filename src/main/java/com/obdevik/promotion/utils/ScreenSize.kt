package com.obdevik.promotion.utils

import android.content.res.Resources

/**
 * The whole display's size in pixels.
 */
object ScreenSize {
    fun getWindowWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getWindowHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
