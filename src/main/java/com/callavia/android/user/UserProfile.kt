/*
 * Keeps the signed-in reader's token, user id, screen name, subscription and ads-free flag in a
 * private SharedPreferences file, reading and writing it on each access.
 */
package com.callavia.android.user

import android.content.Context
import com.callavia.android.AppController

/**
 * The signed-in reader, kept across starts.
 */
object UserProfile {
    private val prefs
        get() = AppController.appContext.getSharedPreferences("callavia_user", Context.MODE_PRIVATE)

    /**
     * A missing key reads as "", which isLoggedIn and isSubscriber treat as absent.
     */
    private fun string(key: String): String = prefs.getString(key, "") ?: ""

    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    var authToken: String
        get() = string("auth_token")
        /**
         * The token and user id change only through signIn or signOut.
         */
        private set(value) = putString("auth_token", value)

    var userId: String
        get() = string("user_id")
        private set(value) = putString("user_id", value)

    var screenName: String
        get() = string("screen_name")
        set(value) = putString("screen_name", value)

    /** The billing product id of an owned subscription; "" without one. */
    var subscription: String
        get() = string("subscription")
        set(value) = putString("subscription", value)

    var isAdsFreeExperience: Boolean
        get() = prefs.getBoolean("ads_free", false)
        set(value) = prefs.edit().putBoolean("ads_free", value).apply()

    fun signIn(authToken: String, screenName: String, userId: String) {
        this.authToken = authToken
        this.screenName = screenName
        this.userId = userId
    }

    /**
     * Clears the token, screen name and user id; the subscription and the ads-free flag stay.
     */
    fun signOut() = signIn("", "", "")

    fun isLoggedIn(): Boolean = authToken.isNotEmpty()

    fun isSubscriber(): Boolean = subscription.isNotEmpty()
}
