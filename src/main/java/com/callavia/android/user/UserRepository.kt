package com.callavia.android.user

import android.util.Base64
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.db.Prefs
import com.google.gson.Gson
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** A signed-in user as the news server reports it. */
class UserAccount(val authToken: String = "", val screenName: String = "", val userId: String = "")

/**
 * The news server's user calls. A failed call throws Volley's error, whose networkResponse holds the status.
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

    /** GET without a body, POST with it. */
    private suspend fun send(path: String, token: String?, body: Map<String, String>?): String = suspendCoroutine { continuation ->
        val url = AdminConfig.baseUrl + "tncms/webservice/v1/user/" + path
        val method = if (body == null) Request.Method.GET else Request.Method.POST
        object : StringRequest(method, url, { continuation.resume(it) }, { continuation.resumeWithException(it) }) {
            override fun getHeaders(): MutableMap<String, String> {
                val credentials = "${Prefs.adminServiceKey}:${Prefs.adminSecret}".toByteArray()
                val headers = mutableMapOf("Authorization" to "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP))
                token?.let { headers["X-Auth-Token"] = it }
                return headers
            }

            override fun getBodyContentType() = "application/json; charset=utf-8"

            override fun getBody(): ByteArray? = body?.let { gson.toJson(it).toByteArray() }
        }.also(requestQueue::add)
    }
}
