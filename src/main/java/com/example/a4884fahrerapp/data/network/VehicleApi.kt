/*
 * Retrofit interface whose suspend methods POST a request body to a relative path and decode the
 * reply into an envelope type.
 */
package com.example.a4884fahrerapp.data.network

import retrofit2.http.Body
import retrofit2.http.POST

interface VehicleApi {
    @POST("api/v1/vehicles/available")
    suspend fun available(@Body body: AvailableVehiclesRequest): AvailableVehiclesEnvelope

    @POST("api/v1/vehicles/choose")
    suspend fun choose(@Body body: ChooseVehicleRequest): ChooseVehicleEnvelope
}
