package com.callavia.android.utilities

import java.util.Locale

/**
 * "m:ss", or "h:mm:ss" from one hour on. Negative values (an unknown duration) count as 0.
 */
fun formatMillis(millis: Long): String {
    val seconds = convertMillisToSec(millis.coerceAtLeast(0))
    return if (seconds >= 3600)
        String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else
        String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
}

/** Whole seconds, rounded down. */
fun convertMillisToSec(millis: Long): Long = millis / 1000
