/*
 * Declares two suspending Retrofit POST calls: get returns a ProfileGetEnvelope and update returns
 * a ProfileUpdateEnvelope.
 */
package com.example.a4884fahrerapp.data.network

import retrofit2.http.Body
import retrofit2.http.POST

interface ProfileApi {

    @POST("api/v1/profile/get")
    suspend fun get(
        @Body body: ProfileGetRequest
    ): ProfileGetEnvelope

    @POST("api/v1/profile/update")
    suspend fun update(
        @Body body: ProfileUpdateRequest
    ): ProfileUpdateEnvelope
}
