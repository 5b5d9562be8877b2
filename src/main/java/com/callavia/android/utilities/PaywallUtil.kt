/*
 * Fills a restricted-content layout binding for three access outcomes: a paywall, a closable meter
 * message, and an upgrade screen hosted in a fragment container. Each function makes the root
 * visible and chooses which child views to show. The subscribe and login controls call
 * PromptUtil.triggerObdeVikPrompt and then launchSubscribeFlow or launchLoginFlow. Texts come from
 * the access result's ruleJson or message, and an empty ProfileConfig.subscribeProducts turns the
 * subscribe path into a login button or hides it. The paywall and upgrade paths send a
 * "paywall_appear" analytics event that records login state, asset id and method.
 */
package com.callavia.android.utilities

import android.os.Bundle
import android.text.Html
import android.view.View
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.LayoutRestrictedBinding
import com.callavia.android.user.launchLoginFlow
import com.callavia.android.user.launchSubscribeFlow
import com.callavia.android.user.UserProfile
import com.callavia.android.user.ui.UpgradeSubscriptionFragment
import com.callavia.android.utilities.network.getJsonObject
import com.callavia.android.utilities.network.getString
import com.callavia.bloxsdk.AccessControl

@JvmOverloads
fun LayoutRestrictedBinding.showPaywall(accessResult: AccessControl.Result, assetID: String, showClose: Boolean = false) {
    root.visibility = View.VISIBLE
    fContainer.visibility = View.GONE
    vShade.visibility = if (!showClose) View.VISIBLE else View.GONE
    ivClose.visibility = if (showClose) View.VISIBLE else View.GONE
    // Closing only hides the root and leaves every other view and listener as set.
    ivClose.setOnClickListener {
        root.visibility = View.GONE
    }

    CustomizationConfig.setSelectedColors(bSubscribe)
    bSubscribe.setOnClickListener {
        PromptUtil.triggerObdeVikPrompt(it.context, "paywall_subscribe")
        launchSubscribeFlow(root.context, "paywall", accessResult.ruleJson)
    }
    // This visibility is set first so that the empty-products branch below can override it to
    // GONE.
    tvLogin.visibility = if (!UserProfile.isLoggedIn()) View.VISIBLE else View.GONE
    tvLogin.setOnClickListener {
        PromptUtil.triggerObdeVikPrompt(it.context, "paywall_login_account")
        launchLoginFlow(root.context, "paywall", "")
    }

    // Without subscribe products there is nothing to subscribe to, so only offer a login.
    if (ProfileConfig.subscribeProducts.isEmpty()) {
        tvLogin.visibility = View.GONE
        // Logged-in users get no button; others get the subscribe button turned into a login button.
        if (UserProfile.isLoggedIn()) {
            bSubscribe.visibility = View.GONE
        } else {
            bSubscribe.setText(root.context.getString(R.string.login))
            // setOnClickListener keeps only the last listener, so this replaces the subscribe
            // handler set above.
            bSubscribe.setOnClickListener {
                PromptUtil.triggerObdeVikPrompt(it.context, "paywall_login_account")
                launchLoginFlow(root.context, "paywall", "")
            }
        }
    }

    // A subscriber seeing the paywall is reported to Crashlytics with the access state
    if (UserProfile.isSubscriber()) {
        val data = hashMapOf(
            "userId" to UserProfile.userId,
            "iapSubscription" to UserProfile.subscription,
            "accessIsSubscriber" to AccessControl.hasSubscription(),
            "accessResultAccess" to accessResult.access,
            "assetID" to assetID
        )
        // The rule id is optional, and any parse failure is swallowed, so the report is still
        // sent, just without accessResultRule.
        try {
            val ruleJson = accessResult.ruleJson
            val ruleObject = JsonParser.parseString(ruleJson).asJsonObject
            data["accessResultRule"] = ruleObject.getString("id")
        } catch (_: Exception) { }
        // Each entry is followed by a comma, so ["a","b"] becomes "a,b," and an empty collection
        // becomes "".
        val sbAccess = StringBuilder().apply {
            AccessControl.userAccess.forEach { append(it).append(",")}
        }.toString()
        data["userAccess"] = sbAccess
        val sbCriteria = StringBuilder().apply {
            AccessControl.userCriteria.forEach { append(it).append(",") }
        }.toString()
        data["userCriteria"] = sbCriteria
        // The map is serialised to JSON and used as the exception message, so Crashlytics records
        // it as a non-fatal event.
        FirebaseCrashlytics.getInstance().recordException(Exception(Gson().toJson(data).toString()))
    }

    // If ruleJson is not a JSON object or has no offer_config, the stack trace is printed and the
    // layout's default title and description remain.
    try {
        val ruleJson = accessResult.ruleJson
        val ruleObject = JsonParser.parseString(ruleJson).asJsonObject
        val offerConfig = ruleObject.getJsonObject("offer_config")
        val title = offerConfig.getString("title")
        // An empty title or message keeps the existing text rather than blanking the view.
        if (title.isNotEmpty()) {
            tvRestrictedTitle.setClickableHtml(title)
        }
        val message = offerConfig.getString("message")
        if (message.isNotEmpty()) {
            tvRestrictedDescription.setClickableHtml(message)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    if (!showClose) {
        // Stretch the restricted text area to the full height when it is shorter than half the root
        vRestrictedText.post {
            if (vRestrictedText.measuredHeight < (root.measuredHeight / 2)) {
                vRestrictedText.layoutParams.height = root.measuredHeight
                root.requestLayout()
            }
        }
    }
    // logged_in is sent as an int, 1 or 0, not a boolean.
    Bundle().apply {
        putInt("logged_in", if (UserProfile.isLoggedIn()) 1 else 0)
        putString("asset_uuid", assetID)
        putString("method", "paywall")
        AnalyticsCollector.sendFirebaseEvent("paywall_appear", this)
    }
}

/**
 * Unlike the paywall, the meter message never shows the shade or title, always shows the close
 * icon, and sends no analytics event.
 */
fun LayoutRestrictedBinding.showMeterMessage(accessResult: AccessControl.Result) {
    root.visibility = View.VISIBLE
    fContainer.visibility = View.GONE
    vShade.visibility = View.GONE
    tvRestrictedTitle.visibility = View.GONE
    CustomizationConfig.setSelectedColors(bSubscribe)
    bSubscribe.setOnClickListener {
        PromptUtil.triggerObdeVikPrompt(it.context, "paywall_subscribe")
        launchSubscribeFlow(root.context, "paywall", accessResult.ruleJson)
    }

    // The login link is only shown to users who are not logged in.
    tvLogin.visibility = if (!UserProfile.isLoggedIn()) View.VISIBLE else View.GONE
    tvLogin.setOnClickListener {
        PromptUtil.triggerObdeVikPrompt(it.context, "paywall_login_account")
        launchLoginFlow(root.context, "paywall", "")
    }


    // Without subscribe products there is nothing to subscribe to, so only offer a login.
    if (ProfileConfig.subscribeProducts.isEmpty()) {
        tvLogin.visibility = View.GONE
        // This placeholder is set first, so a non-empty accessResult.message further down
        // overwrites it.
        tvRestrictedDescription.setText(R.string.no_subscribe_paywall_title )
        if (UserProfile.isLoggedIn()) {
            bSubscribe.visibility = View.GONE
        } else {
            bSubscribe.setText(R.string.log_in_now)
            bSubscribe.setOnClickListener {
                PromptUtil.triggerObdeVikPrompt(it.context, "paywall_login_account")
                launchLoginFlow(root.context, "paywall", "")
            }
        }
    }

    val message = accessResult.message
    if (!message.isNullOrEmpty() && message.isNotEmpty()) {
        // The message is rendered as compact-mode HTML, so markup in it shows as styled text.
        tvRestrictedDescription.text = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT)
    }
    ivClose.visibility = View.VISIBLE
    ivClose.setOnClickListener {
        root.visibility = View.GONE
    }
}

fun LayoutRestrictedBinding.showUpgradeMessage(accessResult: AccessControl.Result, assetID: String) {
    root.visibility = View.VISIBLE

    // Hide everything except the fragment container.
    listOf(vShade, tvRestrictedTitle, tvRestrictedDescription, tvLogin, bSubscribe, ivClose).forEach {
        it.visibility = View.GONE
    }

    fContainer.visibility = View.VISIBLE
    val fm = root.activity().supportFragmentManager
    // replace swaps out whatever fragment fContainer already holds, and commit schedules the
    // transaction to run later rather than immediately.
    val transaction = fm.beginTransaction()
    transaction.replace(
        R.id.fContainer,
        UpgradeSubscriptionFragment.newInstance(accessResult.ruleJson, assetID)
    )
    transaction.commit()
    Bundle().apply {
        putInt("logged_in", if (UserProfile.isLoggedIn()) 1 else 0)
        putString("asset_uuid", assetID)
        // "nag" marks this event apart from the "paywall" method sent by showPaywall under the
        // same event name.
        putString("method", "nag")
        AnalyticsCollector.sendFirebaseEvent("paywall_appear", this)
    }
}
