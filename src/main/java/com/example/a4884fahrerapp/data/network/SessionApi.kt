package com.example.a4884fahrerapp.data.network

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Login and logout of a driver session; the paths are relative to the Retrofit base URL.
 */
interface SessionApi {
    @POST("api/v1/session/login")
    suspend fun login(@Body body: LoginRequest): LoginEnvelope

    @POST("api/v1/session/logout")
    suspend fun logout(@Body body: LogoutRequest): LogoutEnvelope
}
