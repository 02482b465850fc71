/*
 * login POSTs a LoginRequest to the session endpoint and returns Retrofit's full Response.
 */
package com.example.a4884fahrerapp.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SessionApi {
    @POST("api/driver_session.php")
    suspend fun login(@Body body: LoginRequest): Response<LoginEnvelope>
}
