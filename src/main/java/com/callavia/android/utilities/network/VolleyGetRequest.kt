package com.callavia.android.utilities.network

import android.net.Uri
import android.util.Base64
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.db.Prefs
import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A GET whose body is handed to the listener as a String, or parsed by Gson into the type the
 * listener object declares (e.g. `object : Response.Listener<List<LiveSchedule>>`). Errors resume
 * the continuation with the VolleyError. Requests to the news server carry its service key and
 * secret as HTTP basic auth.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    continuation: Continuation<T>,
    private val listener: Response.Listener<T>
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { continuation.resumeWithException(it) }) {

    private val type: Type = (listener.javaClass.genericInterfaces.firstOrNull() as? ParameterizedType)
        ?.actualTypeArguments?.first() ?: String::class.java

    override fun getHeaders(): Map<String, String> {
        if (AdminConfig.baseUrl.isEmpty() || !url.startsWith(AdminConfig.baseUrl)) return emptyMap()
        val credentials = "${Prefs.adminServiceKey}:${Prefs.adminSecret}".toByteArray()
        return mapOf("Authorization" to "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP))
    }

    @Suppress("UNCHECKED_CAST")
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        return try {
            val body = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
            val result = if (type == String::class.java) body as T else Gson().fromJson<T>(body, type)
            Response.success(result, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) {
        listener.onResponse(response)
    }
}
