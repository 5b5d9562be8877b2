package com.callavia.android.user

import com.android.volley.RequestQueue
import com.callavia.android.sections.newsCall
import com.google.gson.Gson
import javax.inject.Inject

/** A signed-in user as the news server reports it. */
class UserAccount(val authToken: String = "", val screenName: String = "", val userId: String = "")

/**
 * The news server's user calls. A failed call throws newsCall's IOException, whose cause, Volley's error, holds
 * the response.
 */
class UserRepository @Inject constructor(private val requestQueue: RequestQueue) {
    private val gson = Gson()

    suspend fun login(userName: String, password: String): UserAccount =
        gson.fromJson(send("login/", null, mapOf("username" to userName, "password" to password)), UserAccount::class.java)

    suspend fun verify(token: String): UserAccount = gson.fromJson(send("verify/", token, null), UserAccount::class.java)

    /** Returns the screen name the server stored. */
    suspend fun changeScreenName(token: String, screenName: String): String =
        gson.fromJson(send("screenname/", token, mapOf("screenName" to screenName)), UserAccount::class.java).screenName

    suspend fun changePassword(token: String, currentPassword: String, newPassword: String) {
        send("password/", token, mapOf("currentPassword" to currentPassword, "newPassword" to newPassword))
    }

    private suspend fun send(path: String, token: String?, body: Map<String, String>?) =
        requestQueue.newsCall("user/$path", body = body, token = token)
}
