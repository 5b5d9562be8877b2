package com.obdevik.promotion.utils

import android.util.Log

object Logger {
    fun e(message: String, throwable: Throwable) {
        Log.e("Obdevik", message, throwable)
    }
}
