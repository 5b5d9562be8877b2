package com.callavia.android.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.user.ui.UpgradeSubscriptionFragment
import com.callavia.android.utilities.AnalyticsCollector

/** Opens the sign-in screen, with the user name filled in when given. source says what asked for it. */
fun launchLoginFlow(context: Context, source: String, userName: String = "") {
    AnalyticsCollector.sendFirebaseEvent("login_start", Bundle().apply { putString("source", source) })
    context.startActivity(Intent(context, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_USER_NAME, userName))
}

/** Offers the profile's subscribe products, with the offer text of the access rule, in a dialog. */
fun launchSubscribeFlow(context: Context, source: String, ruleJson: String) {
    AnalyticsCollector.sendFirebaseEvent("subscribe_start", Bundle().apply { putString("source", source) })
    UpgradeSubscriptionFragment.newInstance(ruleJson, "").show((context as FragmentActivity).supportFragmentManager, source)
}
