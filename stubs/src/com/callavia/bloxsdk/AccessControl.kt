// Stand-in for the maker's access SDK (com.callavia.bloxsdk.AccessControl), which is not served. It decides
// article access from the rule the news server sends with the asset (NEWS_API: accessRule) and a local meter
// of the metered assets viewed. It never grants a subscription.
package com.callavia.bloxsdk

import android.content.Context
import com.google.gson.JsonParser

object AccessControl {
    const val GRANTED = "granted"
    const val METERED = "metered"
    const val DENIED = "denied"
    const val UPGRADE = "upgrade"

    class Result(val ruleJson: String, val access: String, val message: String?)

    /** Access levels the user held at the last check: "registered" when signed in. */
    var userAccess: List<String> = listOf()
        private set

    /** What the last check decided on, e.g. "meter 2/3". */
    var userCriteria: List<String> = listOf()
        private set

    fun hasSubscription() = false

    /**
     * No rule: granted. "metered": granted with the meter message while the meter (distinct assets, viewed
     * again for free) is under meter_limit, else denied. Any other rule needs a subscription: denied, or
     * "upgrade" with the upgrade message for a signed-in user.
     */
    fun checkAccess(context: Context, assetId: String, ruleJson: String?, signedIn: Boolean): Result {
        userAccess = if (signedIn) listOf("registered") else listOf()
        if (ruleJson == null) {
            userCriteria = listOf()
            return Result("", GRANTED, null)
        }
        val rule = JsonParser.parseString(ruleJson).asJsonObject
        val text = { key: String -> rule.get(key)?.asString }
        if (text("access") != "metered") {
            userCriteria = listOf("subscription")
            return if (signedIn) Result(ruleJson, UPGRADE, text("upgrade_message")) else Result(ruleJson, DENIED, null)
        }
        val prefs = context.getSharedPreferences("access_meter", Context.MODE_PRIVATE)
        val viewed = prefs.getStringSet("viewed", null).orEmpty()
        val limit = rule.get("meter_limit")?.asInt ?: 0
        val free = assetId in viewed || viewed.size < limit
        if (free && assetId !in viewed) {
            prefs.edit().putStringSet("viewed", viewed + assetId).apply()
        }
        userCriteria = listOf("meter ${if (free) (viewed + assetId).size else viewed.size}/$limit")
        return if (free) Result(ruleJson, METERED, text("meter_message")) else Result(ruleJson, DENIED, null)
    }
}
