package com.callavia.android.utilities

import android.content.Context
import androidx.annotation.StringRes
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Gives view models what they need of the application context. */
class ContextUtil @Inject constructor(@ApplicationContext private val context: Context) {

    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    fun getString(@StringRes resId: Int): String = context.getString(resId)
}
