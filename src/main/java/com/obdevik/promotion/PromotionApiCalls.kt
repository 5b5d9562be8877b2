package com.obdevik.promotion

import java.net.HttpURLConnection.HTTP_NOT_MODIFIED
import retrofit2.HttpException

// The requests behind PromotionApi's calls; PromotionApi.safeApiCall catches what they throw.

internal suspend fun PromotionApi.userPingCall(pingParams: Map<String, String>) {
    serviceApi.ping(commonHeader(), pingParams).also { if (!it.isSuccessful) throw HttpException(it) }
}

/**
 * Keeps the answer's ETag for the next ping; returns null on 304, when the caller keeps the data it
 * already has.
 */
internal suspend fun PromotionApi.pingCall(headers: Map<String, String>, params: Map<String, String>): ActionsData? {
    val response = serviceApi.ping(headers, params)
    if (response.code() == HTTP_NOT_MODIFIED) return null
    if (!response.isSuccessful) throw HttpException(response)
    pingETag = response.headers()["ETag"]
    return response.body()
}

internal suspend fun PromotionApi.impressionCall(id: String, actionGroupId: String?) =
    serviceApi.impression(commonHeader(), id, defaultUserParams(actionGroupId))

internal suspend fun PromotionApi.dismissCall(id: String, userParams: Map<String, String>) =
    serviceApi.dismiss(commonHeader(), id, userParams)

internal suspend fun PromotionApi.goalCall(id: String, userParams: Map<String, String>) =
    serviceApi.goal(commonHeader(), id, userParams)

internal suspend fun PromotionApi.resetGoalCall(userParams: Map<String, String>) =
    serviceApi.resetGoal(commonHeader(), userParams)

internal suspend fun PromotionApi.holdoutCall(id: String, userParams: Map<String, String>): Holdout? {
    val response = serviceApi.holdout(commonHeader(), id, userParams)
    if (!response.isSuccessful) throw HttpException(response)
    return response.body()
}
