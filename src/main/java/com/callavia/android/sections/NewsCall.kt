package com.callavia.android.sections

import android.net.Uri
import android.util.Base64
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.db.Prefs
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One call to the news server's web service: GET without a body, POST with [body] as JSON. It carries the
 * service key and secret, and the user's token when one is given. A failed call throws an IOException with
 * the server's error message. Cancelling the caller cancels the request.
 */
suspend fun RequestQueue.newsCall(
    path: String, query: Map<String, String> = emptyMap(), body: Any? = null, token: String? = null
): String = suspendCancellableCoroutine { continuation ->
    val uri = Uri.parse(AdminConfig.baseUrl + "tncms/webservice/v1/" + path).buildUpon()
    query.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
    val method = if (body == null) Request.Method.GET else Request.Method.POST
    object : StringRequest(method, uri.build().toString(), { continuation.resume(it) }, { error ->
        val message = runCatching {
            JsonParser.parseString(error.networkResponse.data.decodeToString()).asJsonObject["error"].asString
        }.getOrNull()
        continuation.resumeWithException(IOException(message ?: error.toString(), error))
    }) {
        override fun getHeaders(): MutableMap<String, String> {
            val credentials = "${Prefs.adminServiceKey}:${Prefs.adminSecret}".toByteArray()
            val headers = mutableMapOf("Authorization" to "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP))
            token?.let { headers["X-Auth-Token"] = it }
            return headers
        }

        override fun getBodyContentType() = "application/json; charset=utf-8"

        override fun getBody(): ByteArray? = body?.let { Gson().toJson(it).toByteArray() }
    }.also { request ->
        continuation.invokeOnCancellation { request.cancel() }
        add(request)
    }
}
