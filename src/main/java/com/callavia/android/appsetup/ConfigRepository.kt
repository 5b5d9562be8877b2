/*
 * Suspending fetches of the setup data: the profile and main config as raw text, the live video
 * schedule, section feeds and section configs.
 */
package com.callavia.android.appsetup

import com.callavia.android.appsetup.model.Config
import com.callavia.android.appsetup.model.LiveSchedule

interface ConfigRepository {
    suspend fun getProfile(versionSelected: Int): String
    suspend fun getMainConfig(suffix: String): String
    suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule>
    suspend fun getSectionFeed(url: String): String
    suspend fun getSectionConfig(id: String): Config
}
