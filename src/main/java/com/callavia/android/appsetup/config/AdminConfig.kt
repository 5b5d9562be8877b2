package com.callavia.android.appsetup.config

import com.callavia.android.db.Prefs

/** The news server settings entered in DialogAdminSetup. */
object AdminConfig {
    val baseUrl: String
        get() = Prefs.adminBaseUrl

    val profileId: String
        get() = Prefs.adminProfile
}
