/*
 * Declares two suspending Retrofit POST calls, start and finish, each sending its request object
 * as the body.
 */
package com.example.a4884fahrerapp.data.network

import retrofit2.http.Body
import retrofit2.http.POST

interface EinsteigerApi {

    @POST("api/v1/einsteiger/start")
    suspend fun start(
        @Body body: StartRequest
    ): StartResponse

    @POST("api/v1/einsteiger/finish")
    suspend fun finish(
        @Body body: FinishRequest
    ): FinishResponse
}
