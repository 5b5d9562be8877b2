package com.callavia.android.appsetup.model

/** One entry of the live video schedule. */
data class LiveSchedule(val title: String, val url: String, val startTime: String, val endTime: String)
