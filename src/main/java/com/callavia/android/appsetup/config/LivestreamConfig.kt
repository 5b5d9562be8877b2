/*
 * Holds the live video schedule in memory, set from outside through setSchedule; the URL to fetch
 * it from comes from AppConfig.
 */
package com.callavia.android.appsetup.config

import com.callavia.android.appsetup.model.LiveSchedule

object LivestreamConfig {
    var schedule: List<LiveSchedule> = emptyList()
        private set

    /** "" when the main config names no schedule. */
    fun getScheduleUrl(): String = AppConfig.config.liveScheduleUrl.orEmpty()

    fun setSchedule(schedule: List<LiveSchedule>) {
        this.schedule = schedule
    }
}
