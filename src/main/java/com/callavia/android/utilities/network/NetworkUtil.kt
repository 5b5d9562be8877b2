package com.callavia.android.utilities.network

import android.net.Uri
import com.google.gson.JsonObject

/** The named member if it is an object, else an empty object. */
fun JsonObject.getJsonObject(name: String): JsonObject =
    get(name)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

/** The named member as text if it is a plain value, else "". */
fun JsonObject.getString(name: String): String =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/** The embed player URL for a YouTube watch, short or embed link (or a bare video id). */
fun createYoutubeEmbedUrl(url: String?): String {
    val uri = Uri.parse(url.orEmpty())
    val id = uri.getQueryParameter("v") ?: uri.lastPathSegment.orEmpty()
    return "https://www.youtube.com/embed/$id"
}
