/*
 * Wraps a Retrofit client for the promotion service, turning each SDK event into a request and
 * routing every call through safeApiCall, so timeouts, missing network, HTTP errors and other
 * exceptions are logged and come back as null instead of being thrown. Headers come from
 * commonHeader, which carries the user id and, once it is set, the anonymous id. Query maps start
 * from defaultUserParams, which stamps device data and the send time, and each method layers its
 * own keys on top. Most event methods first check checkUserId and return early when it fails. The
 * companion converter lets endpoints declared as returning Unit skip parsing the body.
 */
package com.obdevik.promotion

import android.content.Context
import android.os.Build
import com.obdevik.promotion.utils.Logger
import com.obdevik.promotion.utils.Utils
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class PromotionApi internal constructor(
    val context: Context,
    val appId: String,
    var userId: String,
    val deviceType: String
) {
    /**
     * When non-null, commonHeader sends this as ANONYMOUS-USER-ID on every request.
     */
    internal var anonymousId: String? = null
    /**
     * When set, ping sends it as If-None-Match.
     */
    internal var pingETag: String? = null

    private val devUrl: String = "https://conduit.redfastlabs.com/"
    private val prodUrl: String = "https://conduit.obdevik.com/"
    /**
     * A base URL stored under BASE_URL_KEY in the SDK's shared preferences overrides prodUrl. It
     * is read once, so a change takes effect only for a newly built PromotionApi.
     */
    private val baseUrl: String =
        context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE).getString(BASE_URL_KEY, null) ?: prodUrl

    internal val serviceApi: IPromotionApi

    init {
        // Retrofit tries converter factories in the order they are added, so UnitConverterFactory
        // must come before Moshi to claim Unit return types.
        this.serviceApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().apply {
                    // BASIC logs only the request and response lines, not headers or bodies.
                    level = HttpLoggingInterceptor.Level.BASIC
                })
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build())
            .addConverterFactory(UnitConverterFactory)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build().create(IPromotionApi::class.java)
    }

    private fun checkUserId(): Boolean {
        if (userId == null && anonymousId == null) {
            print("user id is not provided")
            return false
        }
        return true
    }

    /**
     * Returns a new map on each call, so callers such as ping and postToken can add headers
     * without affecting other requests.
     */
    internal fun commonHeader(): MutableMap<String, String> {
        val header = mutableMapOf("Accept" to "application/json", "USER-ID" to userId)
        anonymousId?.also {
            header["ANONYMOUS-USER-ID"] = it
        }
        return header
    }

    /**
     * send_ts is taken when the map is built, in epoch milliseconds. action_group_id is added only
     * for a non-null groupId.
     */
    internal fun defaultUserParams(groupId: String? = null): MutableMap<String, String> {
        val userParams = mutableMapOf(
            "device_manufacturer" to Build.MANUFACTURER,
            "device_model" to Build.MODEL,
            "device_type" to deviceType,
            "device_category" to Utils.getDeviceType().name,
            "send_ts" to System.currentTimeMillis().toString(),
        )
        groupId?.also {
            userParams["action_group_id"] = it
        }
        return userParams
    }

    /**
     * CancellationException is rethrown so that coroutine cancellation still propagates. Every
     * other Exception is logged with errorMessage and yields null, so a null result cannot tell a
     * failure apart from an empty answer.
     */
    private suspend fun <T> safeApiCall(apiCall: suspend () -> T, errorMessage: String): T? {
        return try {
            apiCall()
        } catch (e: SocketTimeoutException) {
            Logger.e("${errorMessage}: Network timeout", e)
            null
        } catch (e: UnknownHostException) {
            Logger.e("${errorMessage}: Network unavailable", e)
            null
        } catch (e: HttpException) {
            Logger.e("${errorMessage}: HTTP Error ${e.code()}", e)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e("${errorMessage}: Unexpected error", e)
            null
        }
    }

    suspend fun userPing(pingParams: Map<String, String>) {
        safeApiCall(
            apiCall = { userPingCall(pingParams) },
            errorMessage = "Obdevik Ping failed"
        )
    }

    /**
     * Later writes win: caller keys override the defaults, and id is set last. For example,
     * pingParams {"id" to "x"} is still sent with id equal to appId.
     */
    suspend fun ping(pingParams: Map<String, String>): ActionsData? {
        val params = HashMap<String, String>().also { map ->
            defaultUserParams().forEach { (k, v) -> map[k] = v }
            pingParams.forEach { (k, v) -> map[k] = v }
        }
        params["id"] = this.appId
        val headers = commonHeader().apply {
            this@PromotionApi.pingETag?.also {
                put("If-None-Match", it)
            }
        }
        // showPrompt in PromotionManager keeps its earlier paths whenever this returns null.
        return safeApiCall(
            apiCall = { pingCall(headers, params) },
            errorMessage = "Obdevik Ping failed"
        )
    }

    suspend fun customTrack(customFieldId: String) {
        if (!checkUserId()) {
            return
        }

        val queries = mapOf(
            "type" to "custom",
            "event" to customFieldId,
            "id" to this.appId
        )

        // Sends only type, event and id, without the device fields. The response body is read and
        // discarded.
        safeApiCall(
            apiCall = { serviceApi.ping(commonHeader(), queries).body() },
            errorMessage = "Obdevik Custom track failed"
        )
    }

    suspend fun impression(
        id: String,
        actionGroupId: String?
    ) {
        if (!checkUserId()) {
            return
        }

        safeApiCall(
            apiCall = { impressionCall(id, actionGroupId) },
            errorMessage = "Obdevik Impression failed"
        )
    }

    suspend fun dismiss(
        id: String,
        actionGroupId: String?,
        reason: String,
    ) {
        if (!checkUserId()) {
            return
        }
        // The dismiss reason travels as the click parameter.
        val userParams = defaultUserParams(actionGroupId).apply {
            this["click"] = reason
        }

        safeApiCall(
            apiCall = { dismissCall(id, userParams) },
            errorMessage = "Obdevik Dismiss failed"
        )
    }

    suspend fun goal(
        id: String,
        actionGroupId: String?,
        actionType: String? = null,
        acceptType: String? = null
    ) {
        // action_type and accept_type are sent only when given.
        val userParams = defaultUserParams(actionGroupId).apply {
            actionType?.also {
                this["action_type"] = it
            }
            acceptType?.also {
                this["accept_type"] = it
            }
        }

        if (!checkUserId()) {
            return
        }

        safeApiCall(
            apiCall = { goalCall(id, userParams) },
            errorMessage = "Obdevik goal failed"
        )
    }

    suspend fun resetGoal() {
        if (!checkUserId()) {
            return
        }

        val userParams = defaultUserParams().apply {
            this["client_reset_complete"] = "true"
            this["id"] = this@PromotionApi.appId
        }

        safeApiCall(
            apiCall = { resetGoalCall(userParams) },
            errorMessage = "Obdevik Reset goal failed"
        )
    }

    suspend fun holdout(
        id: String,
        actionGroupId: String?
    ): Holdout? {
        if (!checkUserId()) {
            return null
        }

        val userParams = defaultUserParams(actionGroupId).apply {
            this["id"] = this@PromotionApi.appId
        }

        // Returns null when the user check fails or the call fails. showPrompt treats null as no
        // holdout and goes on to show the prompt.
        return safeApiCall(
            apiCall = { holdoutCall(id, userParams) },
            errorMessage = "Obdevik Holdout failed"
        )
    }

    suspend fun postToken(token: String, type: String) {
        // A copy of the common headers plus Rf-App.
        val headers = mutableMapOf<String, String>().apply {
            putAll(commonHeader())
            put("Rf-App", this@PromotionApi.appId)
        }
        // The endpoint id is derived from the user id's String hashCode. For example, userId "a"
        // hashes to 97, giving "97_android". A negative hash keeps its minus sign.
        val body = TokenBody(
            token = token,
            channel_type = type,
            endpoint_id = "${this.userId.hashCode()}_android"
        )
        safeApiCall(
            apiCall = { serviceApi.postToken(headers, body) },
            errorMessage = "Obdevik postToken failed"
        )
    }

    /**
     * valueOf matches enum names exactly and is case-sensitive. Null or any unmatched name gives
     * DeviceType.unknown.
     */
    fun getDeviceType(type: String?): DeviceType {
        if (type == null) {
            return DeviceType.unknown
        }
        return try {
            DeviceType.valueOf(type)
        } catch (e: IllegalArgumentException) {
            DeviceType.unknown
        }
    }

    // Lets endpoints declared as returning Unit ignore the response body
    companion object UnitConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            // Returning null passes every non-Unit type on to the next factory, Moshi.
            return if (type == Unit::class.java) UnitConverter else null
        }

        private object UnitConverter : Converter<ResponseBody, Unit> {
            override fun convert(value: ResponseBody) {
                // Closing without reading frees the connection. convert returns Unit, so the call
                // resolves to Unit.
                value.close()
            }
        }
    }
}
