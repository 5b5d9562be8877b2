/*
 * Declares the promotion server endpoints as Retrofit suspend calls, each taking a caller-built
 * header map. Path endpoints put pathId into the URL, and user params become query string entries.
 * Only ping and holdout return a Response, so callers can check the HTTP status.
 */
package com.obdevik.promotion

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface IPromotionApi {
  /**
   * The token travels as a serialized POST body, unlike the query-map calls below.
   */
  @POST("/ingest/update_push_endpoint")
  suspend fun postToken(@HeaderMap headers: Map<String, String>, @Body body: TokenBody)

  @GET("/ping")
  suspend fun ping(@HeaderMap headers: Map<String, String>, @QueryMap userParams: Map<String, String>):
    Response<ActionsData>

  @GET("/paths/{pathId}/holdout")
  suspend fun holdout(
    @HeaderMap headers: Map<String, String>,
    @Path("pathId") pathId: String,
    @QueryMap userParams: Map<String, String>,
  ): Response<Holdout>

  /**
   * Impression, goal and dismiss share one shape and differ only by the final path segment.
   */
  @GET("/paths/{pathId}/impression")
  suspend fun impression(
    @HeaderMap headers: Map<String, String>,
    @Path("pathId") pathId: String,
    @QueryMap userParams: Map<String, String>,
  )

  @GET("/paths/{pathId}/goal")
  suspend fun goal(
    @HeaderMap headers: Map<String, String>,
    @Path("pathId") pathId: String,
    @QueryMap userParams: Map<String, String>,
  )

  @GET("/paths/{pathId}/dismiss")
  suspend fun dismiss(
    @HeaderMap headers: Map<String, String>,
    @Path("pathId") pathId: String,
    @QueryMap userParams: Map<String, String>,
  )

  /**
   * Carries no pathId, so it resets goals for all paths in one request.
   */
  @GET("/paths/goal_reset_all")
  suspend fun resetGoal(@HeaderMap headers: Map<String, String>,  @QueryMap userParams: Map<String, String>)
}
