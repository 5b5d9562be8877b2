/*
 * Fetches app setup data over HTTP with Volley and suspends the calling coroutine until the
 * response arrives. Every method follows the same path: it opens suspendCoroutine, makes a
 * listener that resumes the continuation with the typed response, builds a Uri, and adds a
 * VolleyGetRequest carrying both the continuation and the listener to the shared request queue.
 * The admin base URL and profile id are read from AdminConfig when each request is built.
 */
package com.callavia.android.appsetup

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.appsetup.model.Config
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ConfigRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : ConfigRepository {

  /**
   * Read on each call, so settings corrected after the repository is built are used.
   */
  private val baseUrl get() = AdminConfig.baseUrl + "tncms/webservice/v1"

  /**
   * A versionSelected of 3 gives baseUrl +
   * "/app/config/?id=<profileId>&platform=android&version=3"; 0 leaves the version parameter out.
   */
  override suspend fun getProfile(versionSelected: Int): String {
    return suspendCoroutine { continuation ->
      val listener = object : Response.Listener<String> {
        override fun onResponse(response: String) {
          // suspendCoroutine allows only one resume, so each request must deliver at most one
          // response to this listener.
          continuation.resume(response)
        }
      }
      val urlBuilder = Uri.parse(baseUrl + "/app/config/").buildUpon()
      urlBuilder.appendQueryParameter("id", AdminConfig.profileId)
      urlBuilder.appendQueryParameter("platform", "android")
      if (versionSelected != 0) {
        urlBuilder.appendQueryParameter("version", versionSelected.toString())
      }
      VolleyGetRequest(urlBuilder.build(), continuation, listener).also(requestQueue::add)
    }
  }

  override suspend fun getMainConfig(suffix: String): String {
    return suspendCoroutine { continuation ->
      val listener = object : Response.Listener<String> {
        override fun onResponse(response: String) {
          continuation.resume(response)
        }
      }
      // Absolute URLs are used as they are; anything else is resolved against the admin base URL
      val urlBuilder = Uri.parse((if (suffix.contains("http")) "" else AdminConfig.baseUrl) + "$suffix/index.json").buildUpon()
      VolleyGetRequest(urlBuilder.build(), continuation, listener).also(requestQueue::add)
    }
  }

  /**
   * The URL is passed through unchanged, and the listener is typed to the parsed schedule list.
   */
  override suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule> {
    return suspendCoroutine { continuation ->
      val listener = object : Response.Listener<List<LiveSchedule>> {
        override fun onResponse(response: List<LiveSchedule>) {
          continuation.resume(response)
        }
      }
      val urlBuilder = Uri.parse(url).buildUpon()
      VolleyGetRequest(urlBuilder.build(), continuation, listener).also(requestQueue::add)
    }
  }

  override suspend fun getSectionFeed(url: String): String {
    return suspendCoroutine { continuation ->
      val listener = object : Response.Listener<String> {
        override fun onResponse(response: String) {
          continuation.resume(response)
        }
      }
      val urlBuilder = Uri.parse(url).buildUpon()
      VolleyGetRequest(urlBuilder.build(), continuation, listener).also(requestQueue::add)
    }
  }

  /**
   * The query is built in the order profile_id, platform, id, with the caller's section id last.
   */
  override suspend fun getSectionConfig(id: String): Config {
    return suspendCoroutine { continuation ->
      val listener = object : Response.Listener<Config> {
        override fun onResponse(response: Config) {
          continuation.resume(response)
        }
      }
      val urlBuilder = Uri.parse(baseUrl + "/app/section/").buildUpon()
        .appendQueryParameter("profile_id", AdminConfig.profileId)
        .appendQueryParameter("platform", "android")
        .appendQueryParameter("id", id)
      VolleyGetRequest(urlBuilder.build(), continuation, listener).also(requestQueue::add)
    }
  }
}
